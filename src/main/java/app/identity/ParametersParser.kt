package app.identity

import analytics.backend.Parameter
import org.json.JSONArray

/**
 * Reads experiment parameters in the form Experiment.toEventParams writes: [{"key", "values": {...}}].
 */
class ParametersParser {
    fun parse(json: JSONArray): List<Parameter> {
        return (0 until json.length()).map { i ->
            val item = json.getJSONObject(i)
            val values = item.getJSONObject("values")
            Parameter(item.getString("key"), values.keys().asSequence().associateWith { values.get(it) })
        }
    }
}
