package model

import events.Event
import org.json.JSONObject

/**
 * The alive mark ("al"), sent on the alive timer with the time spent in the app so far.
 */
internal class TimeValue(private val length: Long) : Event {
    override val code = "al"
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String = JSONObject()
        .accumulate("code", code)
        .accumulate("timestamp", timestamp)
        .accumulate("length", length)
        .toString()

    override fun toString() = "\n\t code: $code\n\t timestamp: $timestamp\n\t length: $length\n"
}
