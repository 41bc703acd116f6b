/*
 * Maps the device uuid to and from its table row. params writes only the uuid, since the row id
 * lives in the _id column, and fromRecords rebuilds the entity from a selected record.
 */
package app.model

import analytics.storage.ColumnValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import app.storage.EventParam

/**
 * The one row of devToDevUuid: the device's own uuid.
 */
class CustomUuidEntity(
    override var id: Long = -1L,
    var uuid: String
) : Entity() {

    override fun getColumns(): List<SelectParameter> = tableScheme()

    override val params: List<EventParam>
        get() = listOf(EventParam("uuid", ColumnValue.StringValue(uuid)))

    companion object {
        fun tableScheme(): List<SelectParameter> = listOf(
            SelectParameter("_id", RealColumnType),
            SelectParameter("uuid", NumericColumnType)
        )

        // Each cast throws ClassCastException when the record holds a different ColumnValue type
        // for that column.
        fun fromRecords(records: SelectRecords): Entity = CustomUuidEntity(
            (records["_id"] as ColumnValue.LongValue).value,
            (records["uuid"] as ColumnValue.StringValue).value
        )
    }
}
