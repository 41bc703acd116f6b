/*
 * Two callbacks that implementers receive, one for foreground and one for background.
 */
package abtest2

interface AbTestListener {
    fun onForeground()
    fun onBackground()
}
