/*
 * Holds one user's currency balance of a given FlowType and converts it to and from named
 * EventParam values for storage. toEventParams turns the fields into params, updateFromParams
 * writes incoming params back into the mutable fields, and getColumns exposes the shared column
 * schema. equals and hashCode cover every constructor field, id included.
 */
package app.wallet

import app.model.Entity
import app.model.Storable
import app.storage.EventParam
import app.storage.findByName
import analytics.storage.ColumnValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter

class CurrencyRecord(
    override var id: Long,
    override var userId: Long,
    val type: FlowType,
    var name: String,
    var amount: Long
) : Entity(), Storable {

    /**
     * Each call returns a freshly built list, because CurrencySchema.columns creates a new list
     * every time.
     */
    override fun getColumns() = SCHEMA.columns()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrencyRecord) return false

        if (id != other.id) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false

        return true
    }

    /**
     * id is not emitted, and the type is stored by its FlowType.value, so Spent becomes
     * LongValue(2).
     */
    override fun toEventParams(): List<EventParam> {
        return listOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("type", ColumnValue.LongValue(type.value)),
            EventParam("name", ColumnValue.StringValue(name)),
            EventParam("amount", ColumnValue.LongValue(amount))
        )
    }

    override fun updateFromParams(eventParams: List<EventParam>) {
        // Works on a scratch copy of the current fields. Incoming params overwrite matching
        // entries by name, and then only name and amount are read back, so userId and type keep
        // their values whatever is passed. For example, amount 3 with an incoming ("amount",
        // LongValue(5)) ends at 5. Unknown names are ignored, and if a name repeats, the last
        // differing value wins.
        val localParams = toEventParams()
        for (param in eventParams) {
            val localParamMatch = localParams.find { it.name == param.name && it.value != param.value }
            localParamMatch?.value = param.value
        }
        val nameParam = localParams.findByName("name")
        if (nameParam != null) {
            // A non-string value supplied under "name" makes this cast throw ClassCastException.
            val value = nameParam.value as ColumnValue.StringValue
            name = value.value
        }
        val amountParam = localParams.findByName("amount")
        if (amountParam != null) {
            val value = amountParam.value as ColumnValue.LongValue
            amount = value.value
        }

    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
            .append("\t\t \n")
            .appendLine("\tuserId:$userId")
            .appendLine("\ttype:$type")
            .appendLine("\tname:$name")
            .append("\tamount:$amount")
        return builder.toString()
    }

    class CurrencySchema {
        fun columns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", RealColumnType.Companion.instance),
                SelectParameter("userId", RealColumnType.Companion.instance),
                SelectParameter("type", RealColumnType.Companion.instance),
                SelectParameter("name", NumericColumnType.Companion.instance),
                SelectParameter("amount", RealColumnType.Companion.instance)
            )
        }
    }

    companion object {
        val SCHEMA = CurrencySchema()
    }
}
