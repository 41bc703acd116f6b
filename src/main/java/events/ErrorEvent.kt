/*
 * Describes one event with code "ce", holding a level, session id, name, optional parameters and
 * optional in-progress names. toJson writes these as a JSON string, and toString writes them as
 * indented text with one field per line. In both forms, parameters and inProgress appear only when
 * they hold at least one entry.
 */
package events

import org.json.JSONArray
import org.json.JSONObject
import events.Event

internal data class ErrorEvent(
    private val level: Int,
    private val sessionId: Long,
    private val name: String,
    private val parameters: Map<String, Any?>?,
    private val inProgress: List<String>?
) : Event {

    override val code: String = "ce"
    /**
     * Taken when the instance is built, not when it is serialized. It is not a constructor
     * property, so data-class equality ignores it, and copy takes a new time.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)

        if (!parameters.isNullOrEmpty()) {
            val parametersJson = JSONObject()
            parameters.forEach {
                parametersJson.accumulate(it.key, it.value)
            }
            json.accumulate("parameters", parametersJson)
        }

        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            inProgress.forEach {
                array.put(it)
            }
            json.accumulate("inProgress", array)
        }

        return json.toString()
    }

    override fun toString() = buildString {
        append("\n\t code: ").append(code).append('\n')
        append("\t timestamp: ").append(timestamp).append('\n')
        append("\t level: ").append(level).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
        append("\t name: ").append(name).append('\n')

        if (!parameters.isNullOrEmpty()) {
            append("\t parameters: \n")
            parameters.map {
                // Entries with an empty key are skipped in the text form only; toJson still writes
                // them.
                if (it.key.isNotEmpty()) {
                    append("\t\t").append("parameter key: ")
                        .append(it.key)
                        .append(" value: ")
                        .append(it.value)
                        .append(" \n")
                }
            }
        }

        if (!inProgress.isNullOrEmpty()) {
            // The list is printed through its own toString, so two names a and b appear as [a, b].
            append("\t inProgress: ").append(inProgress).append('\n')
        }
    }
}
