package lifecycle

/**
 * Hears the app going to the foreground and to the background.
 */
interface ResultCallback {
    fun onForeground()
    fun onBackground()
}
