package app.progression

import org.json.JSONObject

/**
 * How a progression ended, with the resources its start gave. A null duration is left out.
 */
class ProgressionResult(
    val success: Boolean,
    val duration: Int?,
    val earned: Map<String, Long>,
    val spent: Map<String, Long>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("success", success)
        duration?.let { put("duration", it) }
        if (spent.isNotEmpty()) put("spent", JSONObject(spent))
        if (earned.isNotEmpty()) put("earned", JSONObject(earned))
    }

    override fun toString(): String = toJson().toString()
}
