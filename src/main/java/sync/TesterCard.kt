/*
 * An event recording whether the user is a tester at a given session and level; it renders itself
 * as a JSON object and as tab-indented text.
 */
package sync

import events.Event
import org.json.JSONObject

/**
 * Marks the user as a tester or not ("tt"), the twin of CheatCard.
 */
class TesterCard(val sessionId: Long, val level: Int, val tester: Boolean) : Event {
    override val code: String = "tt"
    /**
     * Taken from the wall clock when the card is built, not when it is serialized, so both
     * renderings show the same time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String = JSONObject()
        .accumulate("code", code)
        .accumulate("timestamp", timestamp)
        .accumulate("sessionId", sessionId)
        .accumulate("level", level)
        .accumulate("tester", tester)
        .toString()

    override fun toString() = "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t level: $level\n\t tester: $tester\n"
}
