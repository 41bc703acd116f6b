/*
 * Builds the JSON of one passed tutorial step, with the session, level and step it happened in and
 * any steps still in progress.
 */
package app.tutorial

import events.Event
import org.json.JSONArray
import org.json.JSONObject

/**
 * One passed tutorial step ("tr").
 */
internal class TutorialStepEvent(
    private val level: Int,
    private val sessionId: Long,
    private val step: Int,
    private val inProgress: List<String>?
) : Event {
    override val code = "tr"
    /**
     * Taken when the event is constructed, not when it is serialized or sent.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("step", step)
        // The inProgress key is left out when the list is null or empty.
        if (!inProgress.isNullOrEmpty()) {
            json.accumulate("inProgress", JSONArray(inProgress))
        }
        return json.toString()
    }

    override fun toString() = "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t level: $level\n\t step: $step\n"
}
