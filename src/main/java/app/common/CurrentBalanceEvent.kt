/*
 * Serializes a snapshot of the user's balance and level, with the session id, into JSON text. The
 * time is fixed when the object is created, and the balance map is written through
 * accumulateParamMap under the key "balance".
 */
package app.common

import events.Event
import events.ParamMap
import events.accumulateParamMap
import org.json.JSONObject

/**
 * The current balance of the user's resources ("cb").
 */
internal class CurrentBalanceEvent(
    private val sessionId: Long,
    private val balance: ParamMap,
    private val level: Int
) : Event {
    override val code = "cb"
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        accumulateParamMap("balance", balance, json)
        return json.toString()
    }

    override fun toString() =
        "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t level: $level\n\t balance: ${balance.values}\n"
}
