package app.common

import events.Event
import events.ParamMap
import events.accumulateParamMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A new level ("lu") with the balance given by the app; spent, earned and bought are attached
 * only for a step of one level, and a null one is left out.
 */
internal class LevelUpEvent(
    private val level: Int,
    private val sessionId: Long,
    private val balance: ParamMap,
    var spent: ParamMap?,
    var earned: ParamMap?,
    var bought: ParamMap?,
    private val inProgress: List<String>?
) : Event {
    override val code = "lu"
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        accumulateParamMap("balance", balance, json)
        spent?.let { accumulateParamMap("spent", it, json) }
        earned?.let { accumulateParamMap("earned", it, json) }
        bought?.let { accumulateParamMap("bought", it, json) }
        if (!inProgress.isNullOrEmpty()) {
            json.accumulate("inProgress", JSONArray(inProgress))
        }
        return json.toString()
    }

    override fun toString() =
        "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t level: $level\n\t balance: ${balance.values}\n\t spent: ${spent?.values}\n\t earned: ${earned?.values}\n\t bought: ${bought?.values}\n"
}
