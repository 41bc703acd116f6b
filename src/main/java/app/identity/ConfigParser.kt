/*
 * Rebuilds a ConfigEntry from stored JSON. parse fills each field from its key or from a fresh
 * default entry, and parseExclude turns the nested exclude object into an ExcludeEvents.
 */
package app.identity

import config.ConfigEntry
import config.ExcludeEvents
import config.UserProperties
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the keys that ConfigEntry.toJson writes; a missing key keeps the default value. Malformed
 * JSON throws JSONException.
 */
class ConfigParser {
    fun parse(json: String): ConfigEntry {
        val data = JSONObject(json)
        // A new default entry is made on each call and is only read for the fallback values.
        val default = ConfigEntry.createDefault()
        // exclude and userProperties have no default, so a missing object gives null. A
        // userProperties object without country throws JSONException from getString.
        return ConfigEntry(
            timeForRequest = data.optLong("timeForRequest", default.timeForRequest),
            countForRequest = data.optInt("countForRequest", default.countForRequest),
            eventParamsCount = data.optInt("eventParamsCount", default.eventParamsCount),
            sessionTimeout = data.optLong("sessionTimeout", default.sessionTimeout),
            serverTime = data.optLong("serverTime", default.serverTime),
            aliveTimeout = data.optLong("aliveTimeout", default.aliveTimeout),
            userCounting = data.optBoolean("userCounting", default.userCounting),
            currencyAggregationTimeout = data.optLong("currencyAggregationTimeout", default.currencyAggregationTimeout),
            numberOfCurrencies = data.optLong("numberOfCurrencies", default.numberOfCurrencies),
            userCardKeysCount = data.optLong("userCardKeysCount", default.userCardKeysCount),
            exclude = data.optJSONObject("exclude")?.let { parseExclude(it) },
            userProperties = data.optJSONObject("userProperties")?.let { UserProperties(it.getString("country")) },
            sbsConfigVersion = data.optLong("sbsConfigVersion", default.sbsConfigVersion)
        )
    }

    private fun parseExclude(json: JSONObject): ExcludeEvents {
        // Each event name maps to its list of values: {"events":{"lu":["a",1]}} gives "lu" mapped
        // to ["a", 1]. A value whose text is not a JSON array throws JSONException.
        val events = json.optJSONObject("events")?.let { events ->
            events.keys().asSequence().associateWith { name ->
                // ExcludeEvents.toJson may store a list as its text, which parses back as well
                val list = JSONArray(events.get(name).toString())
                (0 until list.length()).map { list.get(it) }
            }
        }
        // A missing version gives -1 and a missing all gives null, while an all that is not a
        // boolean throws.
        return ExcludeEvents(
            version = json.optLong("version", -1),
            all = if (json.has("all")) json.getBoolean("all") else null,
            eventsList = events
        )
    }
}
