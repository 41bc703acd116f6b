/*
 * Describes one session's resource totals as an Event, with bought and earned maps keyed by
 * source, and renders it as indented text or as JSON. Both renderers skip a map that is null or
 * empty, and appendResources is the shared helper that prints one map's sources and resource
 * amounts. timestamp is set when the object is created and can be reassigned. equals and hashCode
 * leave it out, so two summaries with the same level, maps and sessionId compare equal.
 */
package app.wallet

import events.Event
import events.ParamMap
import events.toJson
import org.json.JSONObject

class SessionSummary(
    val level: Int,
    val bought: Map<String, ParamMap>?,
    val earned: Map<String, ParamMap>?,
    val sessionId: Long
) : Event {

    var timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "ca"

    fun appendResources(resources: Map<String, ParamMap>, buffer: StringBuffer) {
        // The lambda's resources shadows the parameter; the inner loop reads each ParamMap's own
        // values.
        resources.forEach { (source, resources) ->
            buffer.appendLine("\t\tsource: $source \n\t\tresources:")
            resources.values.forEach { (resource, amount) ->
                buffer.append("\t\t\tresource: $resource amount: $amount \n")
            }
        }
    }

    override fun toString(): String {
        val buffer = StringBuffer().apply {
            append("\n\t code: $code\n")
            appendLine("\t timestamp: $timestamp\n\t level: $level")
            appendLine("\t sessionId: $sessionId")
            // The safe call yields null for a null map, and null == true is false, so null and
            // empty maps both skip the section.
            if (bought?.isNotEmpty() == true) {
                appendLine("\t bought: ")
                appendResources(bought, this)
            }
            if (earned?.isNotEmpty() == true) {
                appendLine("\t earned: ")
                appendResources(earned, this)
            }
        }
        return buffer.toString()
    }

    override fun toJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            bought?.let { map ->
                if (map.isNotEmpty()) {
                    val boughtMap = JSONObject()
                    // Map keys are unique, so accumulate runs once per source and stores each
                    // ParamMap's JSON as a single value rather than an array.
                    map.forEach { (source, itemMap) ->
                        val resourceMap = itemMap.toJson()
                        boughtMap.accumulate(source, resourceMap)
                    }
                    accumulate("bought", boughtMap)
                }
            }
            earned?.let { map ->
                if (map.isNotEmpty()) {
                    val earnedMap = JSONObject()
                    map.forEach { (source, itemMap) ->
                        val resourceMap = itemMap.toJson()
                        earnedMap.accumulate(source, resourceMap)
                    }
                    accumulate("earned", earnedMap)
                }
            }
            accumulate("sessionId", sessionId)

        }.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionSummary) return false

        if (level != other.level) return false
        if (bought != other.bought) return false
        if (earned != other.earned) return false
        if (sessionId != other.sessionId) return false

        return true
    }

    /**
     * Folds the four fields that equals compares using the 31 multiplier, and a null map counts as
     * 0, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + sessionId.hashCode()
        return result
    }


}
