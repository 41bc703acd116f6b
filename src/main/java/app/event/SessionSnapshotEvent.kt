/*
 * Describes a session snapshot as an event with code "ss", which toJson writes as JSON and
 * toString writes as indented text. Here the caller passes in the timestamp, so it takes part in
 * equals and hashCode, and two snapshots that differ only in time are not equal.
 */
package app.event

import events.Event
import org.json.JSONArray
import org.json.JSONObject

class SessionSnapshotEvent(
    private val timestamp: Long,
    private val sessionId: Long,
    private val level: Int,
    private val inProgress: List<String>?
) : Event {

    override val code: String get() = "ss"

    override fun toJson(): String {
        val jsn = JSONObject()
        jsn.accumulate("code", code)
        jsn.accumulate("timestamp", timestamp)
        jsn.accumulate("sessionId", sessionId)
        jsn.accumulate("level", level)
        // A null or empty list leaves out the inProgress key; otherwise each string is copied into
        // a new JSONArray.
        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            inProgress.forEach { array.put(it) }
            jsn.accumulate("inProgress", array)
        }
        return jsn.toString()
    }

    override fun hashCode(): Int {
        var hashCodeRes = timestamp.hashCode() * 31
        hashCodeRes = (hashCodeRes + sessionId.hashCode()) * 31
        hashCodeRes = (hashCodeRes + level.hashCode()) * 31
        // A null list adds 0 and an empty list adds its list hash of 1, so the two give different
        // hashes.
        hashCodeRes += inProgress?.hashCode() ?: 0
        return hashCodeRes
    }

    override fun toString(): String {
        val result = StringBuffer()

        result.append("\n\t code: ${code}\n")
        result.append("\t timestamp: ${timestamp}\n")
        result.append("\t sessionId: ${sessionId}\n")
        result.append("\t level: ${level}\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: ${inProgress}\n")
        }

        return result.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionSnapshotEvent) return false

        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
