package lifecycle

/**
 * Hears the app going to the foreground and to the background.
 */
interface LifecycleListener {
    fun onForeground()
    fun onBackground()
}
