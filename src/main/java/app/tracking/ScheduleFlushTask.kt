package app.tracking

import dispatch.Dispatcher

class ScheduleFlushTask(private val session: EventTracker) : () -> Unit {
    override fun invoke() {
        Dispatcher.post {
            // Flushes the storage from servicesFactory, not eventFlusher, via Dispatcher.
            session.servicesFactory.eventStorage().flush()
        }
    }
}
