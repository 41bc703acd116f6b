/*
 * When invoked, posts work that calls flushAnalytics(false) and then clearAll on eventFlusher.
 */
package app.tracking

import dispatch.Dispatcher

internal class ScheduleDisableTask(private val session: EventTracker) : () -> Unit {
    override fun invoke() {
        Dispatcher.post {
            session.flushAnalytics(false)
            session.eventFlusher.clearAll()
        }
    }
}
