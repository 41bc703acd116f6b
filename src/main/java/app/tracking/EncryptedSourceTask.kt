package app.tracking

import model.EncryptedPayload

class EncryptedSourceTask(private val session: EventTracker) : (String) -> Unit {

    /**
     * Sends, flushes, then marks the source sent. If an earlier step throws, the source stays
     * unmarked.
     */
    override fun invoke(encryptedSource: String) {
        val payload = EncryptedPayload(encryptedSource = encryptedSource)
        session.eventSender.send(payload)
        session.eventFlusher.flush()
        session.settings.setSourceSent(true)
    }
}
