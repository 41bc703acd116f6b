/*
 * Serializes a finished progression into JSON text with its session, level and name. The result
 * goes under "parameters" as a nested object carrying its own spent and earned maps, and the
 * event's own spent and earned maps are written at the top level.
 */
package app.progression

import events.Event
import events.ParamMap
import events.accumulateParamMap
import org.json.JSONObject

/**
 * A finished progression ("pe"): its result and the resources spent and earned on the way.
 */
class ProgressionEvent(
    private val sessionId: Long,
    private val level: Int,
    private val name: String,
    private val result: ProgressionResult,
    private val spent: ParamMap,
    private val earned: ParamMap
) : Event {
    override val code = "pe"
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("name", name)
        // Stored as a nested JSONObject, not as text; toString shows it as JSON text through
        // ProgressionResult.toString.
        json.accumulate("parameters", result.toJson())
        // Empty resource maps leave their key out.
        if (spent.values.isNotEmpty()) accumulateParamMap("spent", spent, json)
        if (earned.values.isNotEmpty()) accumulateParamMap("earned", earned, json)
        return json.toString()
    }

    override fun toString(): String =
        "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t level: $level\n\t name: $name\n\t parameters: $result\n\t spent: ${spent.values}\n\t earned: ${earned.values}\n"
}
