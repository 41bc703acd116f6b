/*
 * Stores a project id and an order id as a persisted entity with a numeric key, and converts them
 * to and from named event params. getEventParams exposes both fields as typed column values.
 * applyEventParams patches that same list from its input and then copies the values back into the
 * fields. The companion's columns() gives the column list without an instance, and equality covers
 * the key and both fields.
 */
package app.payment

import app.model.Entity
import app.storage.EventParam
import app.storage.findByName
import analytics.storage.ColumnValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter

internal class PaymentMark(
    override var idKey: Long,
    var projectId: Long,
    var orderId: String,
) : Entity() {
    override fun getColumns(): List<SelectParameter> = columns()

    override fun getEventParams(): List<EventParam> {
        return listOf(
            EventParam("projectId", ColumnValue.LongValue(projectId)),
            EventParam("orderId", ColumnValue.StringValue(orderId)),
        )
    }

    /**
     * Incoming params with unknown names are ignored. If a name repeats, the last differing value
     * wins: for example, orderId "a" then "b" leaves "b". A value of the wrong ColumnValue subtype
     * makes a cast below throw ClassCastException.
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

        // The fields are read back from the patched list, so untouched params simply reassign
        // their current values.
        val projectId = currentParams.findByName("projectId")
        if (projectId != null) {
            this.projectId = (projectId.value as ColumnValue.LongValue).value
        }

        val orderId = currentParams.findByName("orderId")
        if (orderId != null) {
            this.orderId = (orderId.value as ColumnValue.StringValue).value
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentMark) return false

        if (idKey != other.idKey) return false
        if (projectId != other.projectId) return false
        if (orderId != other.orderId) return false

        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal marks hash alike.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + orderId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PaymentMark(idKey=$idKey, projectId=$projectId, orderId=$orderId)"
    }

    companion object {
        fun columns(): List<SelectParameter> = listOf(
            SelectParameter("_id", RealColumnType),
            SelectParameter("projectId", RealColumnType),
            SelectParameter("orderId", NumericColumnType),
        )
    }
}
