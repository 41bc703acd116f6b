/*
 * Persists, per project, a flag recording whether a restore event was already sent, keyed by a
 * numeric id. It round-trips its fields through named event params. getEventParams builds typed
 * values, and applyEventParams patches that list from its input and copies it back into the
 * fields. The companion's columns() supplies the column list without needing an instance.
 */
package app.payment

import app.model.Entity
import app.storage.EventParam
import app.storage.findByName
import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter

internal class RestoreMark(
    override var idKey: Long,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean
) : Entity() {

    override fun getColumns(): List<SelectParameter> = columns()

    override fun getEventParams(): List<EventParam> {
        return listOf(
            EventParam("projectId", ColumnValue.LongValue(projectId)),
            EventParam(
                "alreadySendRestoreEvent",
                ColumnValue.BooleanValue(alreadySendRestoreEvent)
            ),
        )
    }

    /**
     * Names other than projectId and alreadySendRestoreEvent are skipped, and a repeated name ends
     * with its last differing value. The incoming flag must be a BooleanValue and the project id a
     * LongValue, or a cast below throws ClassCastException.
     */
    override fun applyEventParams(eventParams: List<EventParam>) {
        val currentParams = getEventParams()
        // Take over each incoming value whose name matches a current param with a different value
        for (param in eventParams) {
            val changed = currentParams.firstOrNull { it.name == param.name && it.value != param.value }
            if (changed != null) {
                changed.value = param.value
            }
        }

        // Reading from the patched list means a param absent from the input keeps the field's
        // current value.
        val projectId = currentParams.findByName("projectId")
        if (projectId != null) this.projectId = (projectId.value as ColumnValue.LongValue).value

        val alreadySendRestoreEvent = currentParams.findByName("alreadySendRestoreEvent")
        if (alreadySendRestoreEvent != null) {
            this.alreadySendRestoreEvent = (alreadySendRestoreEvent.value as ColumnValue.BooleanValue).value
        }
    }

    companion object {
        fun columns(): List<SelectParameter> = listOf(
            SelectParameter("_id", RealColumnType),
            SelectParameter("projectId", RealColumnType),
            SelectParameter("alreadySendRestoreEvent", IntegerColumnType),
        )
    }
}
