/*
 * Calls flushAnalytics(true) on the tracker, then clearAll on its eventFlusher, in that order.
 */
package app.tracking

internal class EnableSessionTask(private val session: EventTracker) : () -> Unit {
    override fun invoke() {
        session.flushAnalytics(true)
        session.eventFlusher.clearAll()
    }
}
