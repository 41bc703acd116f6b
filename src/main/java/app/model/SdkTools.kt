/*
 * Keeps SDK metadata as a JSON array of objects in one text column and maps it like other entities
 * through columns, fromRecords, params and applyParams. getValue and setValue parse metadata with
 * org.json on each call and scan every object for the JSON field named by a DataKey. getValue
 * returns the first match as a string. setValue overwrites each existing match and stores the
 * array serialized again. A JSONException is logged, and then getValue returns an empty string
 * while setValue leaves metadata unchanged.
 */
package app.model

import analytics.storage.ColumnValue.LongValue
import analytics.storage.ColumnValue.StringValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import app.logging.DevToDevLogger as SdkLogger
import app.storage.EventParam
import app.storage.findByName
import org.json.JSONArray
import org.json.JSONException

/**
 * metadata starts as an empty JSON array, in which getValue finds nothing and setValue changes
 * nothing.
 */
internal class SdkTools(
    override var rowId: Long = -1,
    var metadata: String = "[]"
) : Entity() {

    companion object SdkToolsMapper {
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("metadata", NumericColumnType)
            )

        /**
         * Both casts are strict, so a missing or differently typed record throws.
         */
        fun fromRecords(records: SelectRecords): Entity {
            return SdkTools(
                rowId = (records["_id"] as LongValue).value,
                metadata = (records["metadata"] as StringValue).value
            )
        }
    }

    override fun getColumns(): List<SelectParameter> =
        SdkToolsMapper.columns

    /**
     * Rebuilt on each access with the single metadata entry.
     */
    override val params: List<EventParam>
        get()  =  mutableListOf(
            EventParam("metadata",
                StringValue(metadata)
            )
        )

    /**
     * Same merge as other entities: changed incoming values go onto one snapshot, and then
     * metadata is read back from it; other names are ignored.
     */
    override fun applyParams(eventParams: List<EventParam>) {
        // Copy changed values onto one snapshot of the params, then read them back into the fields
        val list = params
        for (p in eventParams) {
            val param = list.firstOrNull {
                it.name == p.name && it.value != p.value
            }

            param?.value = p.value
        }

        list.findByName("metadata")?.let {
            metadata = (it.value as StringValue).value
        }
    }

    /**
     * Objects are scanned in array order, and the return inside the lambdas leaves getValue
     * directly at the first object holding the key. Example: [{"a":1},{"sdkVersion":"x"}] with
     * SdkVersion gives "x"; if no object has the key, an empty string is returned.
     */
    fun getValue(key: DataKey): String {
        return try {
            JSONArray(metadata)
                .let { array ->
                    for (i in 0 until array.length()) {
                        // An element that is not a JSON object throws a JSONException, which the
                        // catch below handles.
                        array.getJSONObject(i).let { obj ->
                            obj.keys().forEach {
                                if (it == key.key) return obj.getString(it)
                            }
                        }
                    }

                    return ""
                }
        } catch (t: JSONException) {
            SdkLogger.error("Can't parse response data. Error:", t )
            ""
        }
    }

    /**
     * Only existing keys are replaced; a key that no object holds is never added, although
     * metadata is still serialized again. Unlike getValue, this updates every object holding the
     * key.
     */
    fun setValue(key: DataKey, newValue: String) {
        try {
            // metadata is assigned only after the whole chain succeeds, so a parse failure leaves
            // the old string in place.
            metadata = JSONArray(metadata)
                .let { array ->
                    for (i in 0 until array.length()) {
                        array.getJSONObject(i).let { obj ->
                            obj.keys().forEach {
                                if (it == key.key) obj.put(it, newValue)
                            }
                        }
                    }

                    array
                }.toString()
        } catch (t: JSONException) {
            SdkLogger.error("Can't parse response data. Error:", t )
        }
    }

    override fun toString(): String {
        return "SdkTools(idKey=$rowId, metadata=$metadata)"
    }

    /**
     * Equal only when both rowId and the exact metadata text match, so JSON that differs only in
     * spacing or key order compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkTools) return false

        if (rowId != other.rowId) return false
        if (metadata != other.metadata) return false

        return true
    }

    /**
     * Built from the same two fields equals compares.
     */
    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + metadata.hashCode()
        return result
    }
}
