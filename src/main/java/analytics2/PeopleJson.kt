package analytics2

import app.profile.Gender
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts a property map to and from a JSON array in which each entry is its own single-key
 * object, so age=30 and cheater=true become [{"age":30},{"cheater":true}]. toJsonArray writes each
 * value by its subtype and writes null for empty ones. fromJson reads values back by the JSON type
 * it finds, with putLong widening integer numbers to Long.
 */
object PeopleJson {
    fun toJsonArray(map: Map<String, PeopleParameter>): String {
        val array = JSONArray()
        // Array order follows the map's iteration order.
        map.forEach { item ->
            when(val value = item.value) {
                is PeopleParameterString -> array.put(JSONObject().accumulate(item.key, value.value))
                is LongValue -> array.put(JSONObject().accumulate(item.key, value.value))
                is EnumValue -> array.put(JSONObject().accumulate(item.key, value.value))
                is PeopleParameterBoolean -> array.put(JSONObject().accumulate(item.key, value.value))
                is PeopleParameterDouble -> array.put(JSONObject().accumulate(item.key, value.value))
                is PeopleParameterEmpty -> array.put(JSONObject().accumulate(item.key, JSONObject.NULL))
            }
        }
        return array.toString()
    }

    @Throws(JSONException::class)
    fun fromJson(json: String): MutableMap<String, PeopleParameter> {
        // Both an empty string and an empty array yield an empty map without parsing.
        if(json=="" || json=="[]") {
            return mutableMapOf()
        }

        val param = mutableMapOf<String, PeopleParameter>()

        val array = JSONArray(json)
        for(i in 0 until array.length()) {
            // Every element must be an object; any other element makes the cast throw
            // ClassCastException.
            val jsonObject = array.get(i) as JSONObject
            // A key repeated in a later object overwrites the earlier entry, and values of types
            // not matched below, such as nested objects or arrays, are skipped.
            jsonObject.keys().forEach {key ->
                when {
                    jsonObject.isNull(key) -> {
                        param.put(key, PeopleParameterEmpty())
                    }
                    jsonObject.get(key) is Double -> {
                        param.put(key, PeopleParameterDouble(jsonObject.get(key) as Double))
                    }
                    jsonObject.get(key) is Long -> {
                        val value = jsonObject.get(key)

                        putLong(key, value, param)
                    }
                    // Small integers can come back as Int rather than Long; both go through
                    // putLong, so 30 and 3000000000 each end up as LongValue.
                    jsonObject.get(key) is Int -> {
                        val value = jsonObject.get(key)

                        putLong(key, value, param)
                    }
                    jsonObject.get(key) is Boolean -> {
                        if(key=="cheater") {
                            if(jsonObject.get(key) as Boolean) {
                                param.put(key, PeopleParameterBoolean(true))
                            } else {
                                param.put(key, PeopleParameterBoolean(false))
                            }
                        } else {
                            param.put(key, PeopleParameterBoolean(jsonObject.get(key) as Boolean))
                        }
                    }
                    jsonObject.get(key) is String -> {
                        // Only the exact names of Gender.Unknown, Male and Female are mapped; any
                        // other gender string adds no entry.
                        if(key=="gender") {
                            when(jsonObject.get(key)) {
                                Gender.Unknown.name -> {
                                    param.put(key, EnumValue(Gender.Unknown))
                                }
                                Gender.Male.name -> {
                                    param.put(key, EnumValue(Gender.Male))
                                }
                                Gender.Female.name -> {
                                    param.put(key, EnumValue(Gender.Female))
                                }
                            }
                        } else {
                            param.put(key, PeopleParameterString(jsonObject.get(key) as String))
                        }
                    }
                }
            }
        }

        return param
    }

    /**
     * Both branches do the same conversion: any Number becomes a Long, and a non-number throws
     * Exception("not a number").
     */
    fun putLong(key: String, value: Any, param: MutableMap<String, PeopleParameter>) {
        if(key=="age") {
            val longValue = (value as? Number)?.toLong() ?: throw Exception("not a number")
            param.put(key, LongValue(longValue))
        } else {
            val longValue = (value as? Number)?.toLong() ?: throw Exception("not a number")
            param.put(key, LongValue(longValue))
        }
    }
}
