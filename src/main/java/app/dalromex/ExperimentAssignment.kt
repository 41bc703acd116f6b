/*
 * Maps a user's experiment assignment to and from storage columns, using the same
 * overlay-then-read-back approach as Experiment. The optional involvement marker is stored as a
 * JSON object with id and group, or as null when there is none. When fromEventParams meets marker
 * text it cannot parse, it logs the error and clears the marker rather than throwing.
 */
package app.dalromex

import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.logging.DevToDevLogger as Logger
import app.model.Entity
import app.storage.EventParam
import app.storage.findByName
import org.json.JSONException
import org.json.JSONObject

class ExperimentAssignment(
    override var rowId: Long,
    var userId: Long,
    var experimentId: Long,
    var runAbility: Boolean,
    var involvement: ExperimentMarker?
) : Entity() {

    companion object ExperimentAssignmentSchema {
        /**
         * Lists five columns including _id. toEventParams emits the four others.
         */
        fun getColumns(): List<SelectParameter> {
            val columnNames = ArrayList<SelectParameter>()

            columnNames.add(SelectParameter("_id", RealColumnType.instance))
            columnNames.add(SelectParameter("userId", RealColumnType.instance))
            columnNames.add(SelectParameter("experimentId", RealColumnType.instance))
            columnNames.add(SelectParameter("runAbility", IntegerColumnType.instance))
            columnNames.add(SelectParameter("involvement", NullColumnType.instance))

            return columnNames
        }
    }

    override fun getColumns(): List<SelectParameter> {
        return ExperimentAssignmentSchema.getColumns()
    }

    override fun toEventParams(): List<EventParam> {
        val params = ArrayList<EventParam>()

        var involvementString: String? = null
        if (involvement != null) {
            val jsonObject = JSONObject()
            // Safe calls are needed because involvement is a mutable property and cannot be
            // smart-cast after the null check.
            jsonObject.accumulate("id", involvement?.idKey)
            jsonObject.accumulate("group", involvement?.group)
            involvementString = jsonObject.toString()
        }

        params.add(EventParam("userId", ColumnValue.LongValue(userId)))
        params.add(EventParam("experimentId", ColumnValue.LongValue(experimentId)))
        params.add(EventParam("runAbility", ColumnValue.BooleanValue(runAbility)))
        // StringOrNullValue lets a missing marker be stored as null rather than as text.
        params.add(EventParam("involvement", ColumnValue.StringOrNullValue(involvementString)))

        return params
    }

    override fun fromEventParams(eventParams: List<EventParam>) {
        val columns = toEventParams()
        // copy over every incoming value that differs from the current one
        for (param in eventParams) {
            // Names outside the four columns are ignored, and a later duplicate name overrides an
            // earlier one.
            val column = columns.firstOrNull { it.name == param.name && it.value != param.value }
            column?.value = param.value
        }

        val userIdColumn = findByName(columns, "userId")
        if (userIdColumn != null) {
            userId = (userIdColumn.value as ColumnValue.LongValue).value
        }

        val experimentIdColumn = findByName(columns, "experimentId")
        if (experimentIdColumn != null) {
            experimentId = (experimentIdColumn.value as ColumnValue.LongValue).value
        }

        val runAbilityColumn = findByName(columns, "runAbility")
        if (runAbilityColumn != null) {
            runAbility = (runAbilityColumn.value as ColumnValue.BooleanValue).value
        }

        val involvementColumn = findByName(columns, "involvement")
        if (involvementColumn != null) {
            val jsonString = (involvementColumn.value as ColumnValue.StringOrNullValue).value
            var involvement: ExperimentMarker? = null

            // A null string clears the marker. Text with no numeric id or no group is logged, and
            // the marker also stays null.
            if (jsonString != null) {
                try {
                    val jsonMarker = JSONObject(jsonString)
                    val markerId = jsonMarker.getLong("id")
                    val markerGroup = jsonMarker.getString("group")

                    involvement = ExperimentMarker(markerId, markerGroup)
                } catch (e: JSONException) {
                    Logger.error("EventExperiment", e)
                }

            }

            // The result is written even when parsing failed, so a bad stored marker replaces the
            // current one with null.
            this.involvement = involvement
        }
    }
}
