package events

import org.json.JSONObject

/**
 * Resource amounts by name.
 */
data class ParamMap(val values: Map<String, Long>)

fun ParamMap.toJson(): JSONObject = JSONObject().apply {
    values.forEach { (name, amount) -> put(name, amount) }
}

/**
 * Puts the map as {name: amount} into json under key.
 */
fun accumulateParamMap(key: String, map: ParamMap, json: JSONObject) {
    json.put(key, map.toJson())
}
