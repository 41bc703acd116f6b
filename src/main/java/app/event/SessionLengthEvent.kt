/*
 * Describes a session length report as an event with code "ue", which toJson writes as a JSON
 * string and toString writes as an indented text dump. The timestamp is taken once when the object
 * is built. It is written out but is not part of equals or hashCode, so two events with the same
 * session, level, length and list compare equal even if they were built at different times.
 */
package app.event

import events.Event
import org.json.JSONArray
import org.json.JSONObject

class SessionLengthEvent(
    private val sessionId: Long,
    private val level: Int,
    private val length: Long,
    private val inProgress: List<String>?
) : Event {

    override val code: String get() = "ue"

    /**
     * Set when the object is constructed, not when toJson runs.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val jsn = JSONObject()
        jsn.accumulate("code", code)
        jsn.accumulate("timestamp", timestamp)
        jsn.accumulate("sessionId", sessionId)
        jsn.accumulate("level", level)
        jsn.accumulate("length", length)
        // A null list and an empty list both leave out the inProgress key, yet equals treats them
        // as different.
        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            inProgress.forEach { array.put(it) }
            jsn.accumulate("inProgress", array)
        }
        return jsn.toString()
    }

    override fun hashCode(): Int {
        var hashCodeRes = sessionId.hashCode() * 31
        hashCodeRes = (hashCodeRes + level.hashCode()) * 31
        hashCodeRes = (hashCodeRes + length.hashCode()) * 31
        // Worked case: sessionId 1, level 2, length 3 and a null list give ((1*31+2)*31+3)*31 =
        // 31806.
        hashCodeRes += inProgress?.hashCode() ?: 0
        return hashCodeRes
    }

    override fun toString(): String {
        val result = StringBuffer()

        result.append("\n\t code: ${code}\n")
        result.append("\t timestamp: ${timestamp}\n")
        result.append("\t sessionId: ${sessionId}\n")
        result.append("\t level: ${level}\n")
        result.append("\t length: ${length}\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: ${inProgress}\n")
        }

        return result.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionLengthEvent) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
