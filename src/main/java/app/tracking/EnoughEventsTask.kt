package app.tracking

import logging.SdkLogger

class EnoughEventsTask(private val session: EventTracker) : () -> Unit {
    /**
     * Runs in place, not posted. Flushes queued events right after logging.
     */
    override fun invoke() {
        SdkLogger.debug("There are enough events for dispatching")
        session.eventFlusher.flush()
    }
}
