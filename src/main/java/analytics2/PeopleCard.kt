/*
 * Holds one user's people properties as a storable entity and converts them to and from named
 * column values. getEventParams serializes the properties map into a JSON array string and the
 * changedKeys list into a JSON array of strings. setEventParams merges incoming values over that
 * snapshot and copies them back into the fields. The stored "json" value fills only the json
 * field, so properties stays as it was until something else rebuilds it.
 */
package analytics2

import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.storage.EventParam
import app.storage.findByName
import app.model.Entity
import org.json.JSONArray

class PeopleCard(override var idKey: Long = -1,
                 var userId: Long = -1,
                 var json: String = "",
                 var properties: MutableMap<String, PeopleParameter> = mutableMapOf(),
                 var changedKeys: MutableList<String> = mutableListOf(),
                 var updated: Boolean = false,
                 var cleared: Boolean = false
): Entity() {
    companion object {
        /**
         * A single shared instance; its columns getter builds a fresh list on each access.
         */
        val columns = PeopleCardColumns()
    }

    class PeopleCardColumns {
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType.instance),
                SelectParameter("userId", RealColumnType.instance),
                SelectParameter("json", NumericColumnType.instance),
                SelectParameter("changedKeys", NumericColumnType.instance),
                SelectParameter("updated", IntegerColumnType.instance),
                SelectParameter("cleared", IntegerColumnType.instance))
    }

    override fun getColumns(): List<SelectParameter> {
        return columns.columns
    }

    /**
     * The returned order matches the column list after _id, which has no event parameter here. For
     * example, changedKeys ["age"] gives a keys parameter holding the string ["age"].
     */
    override fun getEventParams(): List<EventParam> {
        val id = ColumnValue.LongValue(userId)
        val jsonArray = PeopleJson.toJsonArray(properties)
        val jsonParam = ColumnValue.StringValue(jsonArray)
        val list = JSONArray()
        changedKeys.forEach {
            list.put(it)
        }
        val keysParam = ColumnValue.StringValue(list.toString())

        val updatedParam = ColumnValue.BooleanValue(updated)

        val clearedParam = ColumnValue.BooleanValue(cleared)

        return listOf(EventParam("userId", id),
            EventParam("json", jsonParam),
            EventParam("changedKeys", keysParam),
            EventParam("updated", updatedParam),
            EventParam("cleared", clearedParam))
    }

    /**
     * Starts from the card's current values, so any name missing from eventParams keeps its
     * present value, and names outside these five are ignored. Each incoming value must be the
     * ColumnValue subtype read below for its name, or the cast throws ClassCastException. For
     * example, updated=false with an incoming updated=BooleanValue(true) differs, so the entry is
     * replaced and updated becomes true.
     */
    override fun setEventParams(eventParams: List<EventParam>) {
        val eventParamStorageList = getEventParams()

        // take over every value that differs from the current one
        eventParams.forEach { param ->
            eventParamStorageList.find {
                it.name==param.name && it.value!=param.value
            }?.apply {
                value = param.value
            }
        }

        eventParamStorageList.findByName("userId")?.apply {
            userId = (value as ColumnValue.LongValue).value
        }

        eventParamStorageList.findByName("json")?.apply {
            json = (value as ColumnValue.StringValue).value
        }

        eventParamStorageList.findByName("changedKeys")?.apply {
            // Expects a JSON array of strings such as ["age","gender"]; malformed text makes the
            // JSONArray constructor throw JSONException.
            val keys = JSONArray((value as ColumnValue.StringValue).value)
            changedKeys = MutableList(keys.length()) { keys.getString(it) }
        }

        eventParamStorageList.findByName("updated")?.apply {
            updated = (value as ColumnValue.BooleanValue).value
        }

        eventParamStorageList.findByName("cleared")?.apply {
            cleared = (value as ColumnValue.BooleanValue).value
        }
    }

    /**
     * Combines all seven fields with the 31 multiplier, matching the fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31* result + userId.hashCode()
        result = 31* result + json.hashCode()
        result = 31* result + properties.hashCode()
        result = 31* result + changedKeys.hashCode()
        result = 31* result + (if (updated) 1 else 0)
        result = 31* result + (if (cleared) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PeopleCard(idKey=$idKey, userId=$userId, json=$json, properties=$properties, changedKeys=$changedKeys, updated=$updated, cleared=$cleared)"
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PeopleCard) return false

        if(idKey != other.idKey) return false
        if(userId != other.userId) return false
        if(json != other.json) return false
        if(properties != other.properties) return false
        if(changedKeys != other.changedKeys) return false
        if(updated != other.updated) return false
        if(cleared != other.cleared) return false

        return true
    }
}
