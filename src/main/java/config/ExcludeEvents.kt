package config

import org.json.JSONObject

/**
 * Serializes excluded-event settings to a JSONObject. version is always written and defaults to
 * -1, all is written only when set, and eventsList becomes an "events" object whose keys are the
 * map's keys.
 */
data class ExcludeEvents(
    val version: Long = -1,
    val all: Boolean? = null,
    val eventsList: Map<String, List<Any>>?
) {
    fun toJson(): JSONObject {
        return JSONObject().accumulate("version", version).apply {
            all?.let {
                accumulate("all", it)
            }
            eventsList?.let {
                accumulate("events", JSONObject().also {jsonObject ->
                    it.entries.forEach {
                        jsonObject.accumulate(it.key, it.value)
                    }
                })
            }
        }
    }
}
