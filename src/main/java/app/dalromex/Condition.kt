/*
 * Describes one condition as an event code, a path of keys, whether it is checked on the backend
 * or locally, and a key-value comparison; toJson turns it into a JSON object.
 */
package app.dalromex

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    internal var eventCode: String = "",
    val searchPath: List<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {

    /**
     * Leaves isChecked out of the JSON.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            accumulate("code", eventCode)
            accumulate("searchPath", JSONArray().apply {
                searchPath.forEach { put(it) }
            })
            accumulate("conditionsType", conditionsType)
            accumulate("comparison", JSONObject().apply {
                accumulate("key", comparison.key)
                accumulate("value", comparison.value)
            })
        }
    }
}
