/*
 * Builds a "ch" analytics event that records whether a session at a given level was flagged as
 * cheating, stamped with its creation time; toJson gives the wire form and toString gives a
 * tab-indented dump.
 */
package analytics2

import events.Event
import org.json.JSONObject

class CheatCard(val sessionId: Long, val level: Int, val cheater: Boolean): Event {
    override val code: String = "ch"
    /**
     * Taken once at construction, so a card serialized later still carries its original time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()

        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("cheater", cheater)

        return json.toString()
    }

    override fun toString(): String {
        val builder = StringBuffer()

        builder.append("\n\t code: $code\n")
        builder.append("\t timestamp: $timestamp\n")
        builder.append("\t sessionId: $sessionId\n")
        builder.append("\t level: $level\n")
        builder.append("\t cheater: $cheater\n")

        return builder.toString()
    }

    /**
     * Compares only the session, the level and the flag, so two cards built at different moments
     * with equal fields are equal even though their timestamps differ.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is CheatCard) return false

        if(sessionId != other.sessionId) return false
        if(level != other.level) return false
        if(cheater != other.cheater) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()

        result = 31 * result + level.hashCode()
        result = 31 * result + (if (cheater) 1 else 0)

        return result
    }
}
