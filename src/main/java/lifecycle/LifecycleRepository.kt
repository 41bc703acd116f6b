package lifecycle

/**
 * The app lifecycle source: every added listener hears each foreground and background change.
 */
interface LifecycleRepository {
    fun addListener(listener: LifecycleListener)
}
