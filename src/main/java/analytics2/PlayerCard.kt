/*
 * Builds a "pl" analytics event carrying a player's level, session, property values and
 * in-progress items, stamped at creation. toJson nests the properties as one object keyed by name,
 * unlike the array form that PeopleJson produces. toString lists the properties through
 * PeopleParameterText.
 */
package analytics2

import events.Event
import org.json.JSONArray
import org.json.JSONObject

class PlayerCard(val level: Long,
                 val sessionId: Long,
                 val parameters: Map<String, PeopleParameter>?,
                 val inProgress: List<String>?): Event {
    override val code = "pl"
    /**
     * Fixed when the card is created; equals and hashCode leave it out.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        // A null map is sent as an explicit JSON null, while an empty map gives an empty object.
        if(parameters==null) {
            json.accumulate("parameters", JSONObject.NULL)
        } else {
            val p = JSONObject()
            // Each property becomes one key of p; enum values are written through
            // value.value.value, one level deeper than PeopleJson.toJsonArray reads them.
            parameters.forEach { item ->
                when(val value = item.value) {
                    is PeopleParameterString -> p.accumulate(item.key, value.value)
                    is LongValue -> p.accumulate(item.key, value.value)
                    is EnumValue -> p.accumulate(item.key, value.value.value)
                    is PeopleParameterBoolean -> p.accumulate(item.key, value.value)
                    is PeopleParameterDouble -> p.accumulate(item.key, value.value)
                    is PeopleParameterEmpty -> p.accumulate(item.key, JSONObject.NULL)
                }
            }
            json.accumulate("parameters", p)
        }
        // Both a null list and an empty list leave the inProgress key out entirely.
        if(inProgress!=null && inProgress.isNotEmpty()) {
            val array = JSONArray()
            inProgress.forEach {
                array.put(it)
            }
            json.accumulate("inProgress", array)
        }
        return json.toString()
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t level: $level\n")
            .append("\t sessionId: $sessionId\n")
        // A null or empty map prints no parameters section; entries are joined with a comma and a
        // newline.
        if(parameters!=null && parameters.isNotEmpty()) {
            builder.append("\t parameters: \n")
            builder.append(parameters.map {
                "\t\tkey: ${it.key} value: ${PeopleParameterText.format(it.value)}"
            }.joinToString(",\n"))
        }
        if(inProgress!=null && inProgress.isNotEmpty()) {
            builder.append("\n\t inProgress: $inProgress\n")
        }
        return builder.toString()
    }

    /**
     * Combines the four constructor fields, with null counting as 0, matching what equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31*result + sessionId.hashCode()
        result = 31*result + (parameters?.hashCode() ?: 0)
        result = 31*result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayerCard) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }
}
