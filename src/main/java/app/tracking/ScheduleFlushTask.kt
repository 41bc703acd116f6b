package app.tracking

import dispatch.Dispatcher

internal class ScheduleFlushTask(private val session: EventTracker) : () -> Unit {
    override fun invoke() {
        Dispatcher.post {
            // Sends the stored reports through the storage from servicesFactory, not eventFlusher.
            session.servicesFactory.eventStorage().clearAll()
        }
    }
}
