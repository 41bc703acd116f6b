/*
 * Tracks the encrypted source as a ReferrerEvent, calls clearAll on eventFlusher, then records in
 * settings that the source was sent.
 */
package app.tracking

import app.common.ReferrerEvent

internal class EncryptedSourceTask(private val session: EventTracker) : (String) -> Unit {

    override fun invoke(encryptedSource: String) {
        val payload = ReferrerEvent(encryptedSource = encryptedSource)
        session.eventSender.track(payload)
        session.eventFlusher.clearAll()
        session.settings.setSourceSent(true)
    }
}
