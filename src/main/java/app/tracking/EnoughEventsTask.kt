package app.tracking

import app.logging.DevToDevLogger as SdkLogger

internal class EnoughEventsTask(private val session: EventTracker) : () -> Unit {
    /**
     * Runs in place, not posted. Sends the stored events right after logging.
     */
    override fun invoke() {
        SdkLogger.debug("There are enough events for dispatching")
        session.eventFlusher.clearAll()
    }
}
