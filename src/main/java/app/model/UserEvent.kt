/*
 * Stores a user event row, holding a code and an eventJson string, and exposes it both as a
 * storage Entity and as an Event. Rows are read by fromRecords, and writes go through params,
 * whose setter merges changed values back into userId, code and eventJson. idKey comes only from
 * the _id column.
 */
package app.model

import analytics.storage.ColumnValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import app.storage.EventParam
import app.storage.findByName
import events.Event

class UserEvent(
    override var idKey: Long = -1L,
    var userId: Long = -1L,
    override var code: String,
    var eventJson: String
) : Entity(), Event {

    override fun getColumns(): List<SelectParameter> = UserEvent.columns

    /**
     * Reads eventJson on each access, so changes made through params show up here.
     */
    override val eventJsonField: String get() = eventJson

    /**
     * Built anew on each read, and idKey is omitted, so it cannot be set this way. The setter
     * follows the same merge-then-copy steps as DeviceIdentifiers: unknown names are ignored, and
     * a value of a different ColumnValue subtype makes its cast throw.
     */
    override var params: MutableList<EventParam>
        get() = mutableListOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("code", ColumnValue.StringValue(code)),
            EventParam("eventJson", ColumnValue.StringValue(eventJson)),
        )
        set(eventParams) {
            // Apply changed values to the current params, then copy them back into the fields
            val currentParams = params
            eventParams.forEach { newParam ->
                currentParams.firstOrNull {
                    it.name == newParam.name && it.value != newParam.value
                }?.value = newParam.value
            }
            currentParams.findByName("userId")?.let { userId = (it.value as ColumnValue.LongValue).value }
            currentParams.findByName("code")?.let { code = (it.value as ColumnValue.StringValue).value }
            currentParams.findByName("eventJson")?.let { eventJson = (it.value as ColumnValue.StringValue).value }
        }

    companion object {
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("userId", RealColumnType),
                SelectParameter("code", NumericColumnType),
                SelectParameter("eventJson", NumericColumnType)
            )
        /**
         * Arguments are positional in constructor order: idKey, userId, code, eventJson.
         * Reordering the constructor's parameters would swap the two Long values or the two String
         * values without any compile error.
         */
        fun fromRecords(records: SelectRecords): Entity {
            val id = records.find("_id") as ColumnValue.LongValue
            return UserEvent(
                id.value,
                (records.find("userId") as ColumnValue.LongValue).value,
                (records.find("code") as ColumnValue.StringValue).value,
                (records.find("eventJson") as ColumnValue.StringValue).value
            )
        }
    }
}
