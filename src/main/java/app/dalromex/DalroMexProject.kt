/*
 * Maps a project's id, version and optional user properties to and from a list of named event
 * parameters, with columns giving the table schema. toEventParams writes the fields out, and
 * applyEventParams merges incoming parameters into that list before reading the fields back.
 */
package app.dalromex

import analytics.backend.UserProperties
import analytics.storage.ColumnValue.LongValue
import analytics.storage.ColumnValue.StringOrNullValue
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.model.Entity
import app.storage.EventParam
import app.storage.findByName
import org.json.JSONObject

internal data class DalroMexProject(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var version: Long = 0,
    var userProperties: UserProperties? = null
) : Entity() {

    override val schema: List<SelectParameter>
        get() = columns

    override fun toEventParams(): List<EventParam> {
        // Only the country goes into the JSON, so a null country gives an empty object, and null
        // userProperties gives a null string.
        val jsonUserProperties = userProperties?.let { jsonUserProperties ->
            JSONObject().apply {
                jsonUserProperties.country?.let { accumulate("country", it) }
            }.toString()
        }

        return listOf(
            EventParam("projectId", LongValue(projectId)),
            EventParam("version", LongValue(version)),
            EventParam("userProperties", StringOrNullValue(jsonUserProperties))
        )
    }

    /**
     * Each incoming parameter overwrites the value of the current one with the same name, and
     * unknown names are ignored. Incoming projectId and version values must be LongValue or the
     * cast throws. A null userProperties string leaves the field unchanged.
     */
    override fun applyEventParams(eventParams: List<EventParam>) {
        val actual = toEventParams()
        eventParams.forEach { other ->
            actual
                .firstOrNull { it.name == other.name && it.value != other.value }
                ?.also { it.value = other.value }
        }

        findByName(actual, "projectId")?.let {
            projectId = (it.value as LongValue).value
        }

        findByName(actual, "version")?.let {
            version = (it.value as LongValue).value
        }
        findByName(actual, "userProperties")?.let {
            (it.value as StringOrNullValue).value
                ?.let { userProperties = UserProperties(JSONObject(it).optString("country", null)) }
        }
    }

    companion object {

        /**
         * A new list is built on each access.
         */
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType.instance),
                SelectParameter("projectId", RealColumnType.instance),
                SelectParameter("version", RealColumnType.instance),
                SelectParameter("userProperties", NullColumnType.instance)
            )
    }
}
