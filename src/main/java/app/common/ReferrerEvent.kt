package app.common

import events.Event
import org.json.JSONObject

/**
 * The referrer ("rf"): the UTM values given by the app, or the encrypted source read from the
 * install referrer. Null values are left out.
 */
internal class ReferrerEvent(
    private val sessionId: Long? = null,
    private val source: String? = null,
    private val encryptedSource: String? = null,
    private val campaign: String? = null,
    private val content: String? = null,
    private val medium: String? = null,
    private val term: String? = null
) : Event {
    override val code = "rf"
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        sessionId?.let { json.accumulate("sessionId", it) }
        source?.let { json.accumulate("source", it) }
        encryptedSource?.let { json.accumulate("encryptedSource", it) }
        campaign?.let { json.accumulate("campaign", it) }
        content?.let { json.accumulate("content", it) }
        medium?.let { json.accumulate("medium", it) }
        term?.let { json.accumulate("term", it) }
        return json.toString()
    }

    override fun toString() = "\n\t ${toJson()}\n"
}
