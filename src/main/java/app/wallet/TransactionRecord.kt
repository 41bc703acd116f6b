/*
 * Holds one resource transaction of a ResourceOrigin type, with its source label and timestamp,
 * and converts it to and from named EventParam values for storage. toEventParams lists the fields,
 * updateFromParams folds incoming params back into the mutable fields, and getColumns returns the
 * shared TransactionSchema column list. equals and hashCode compare all seven constructor fields.
 */
package app.wallet

import app.analytics.ResourceOrigin
import app.model.Entity
import app.model.Storable
import app.storage.EventParam
import app.storage.findByName
import analytics.storage.ColumnValue
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter

class TransactionRecord(
    override var id: Long,
    override var userId: Long,
    val type: ResourceOrigin,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long
) : Entity(), Storable {

    override fun getColumns() = SCHEMA.columns()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionRecord) return false

        if (id != other.id) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false
        if (source != other.source) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    /**
     * id is left out, and type is stored by its ResourceOrigin value.
     */
    override fun toEventParams(): List<EventParam> {
        return listOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("type", ColumnValue.LongValue(type.value)),
            EventParam("name", ColumnValue.StringValue(name)),
            EventParam("amount", ColumnValue.LongValue(amount)),
            EventParam("source", ColumnValue.StringValue(source)),
            EventParam("timestamp", ColumnValue.LongValue(timestamp)),
        )
    }

    override fun updateFromParams(eventParams: List<EventParam>) {
        // Incoming params overwrite matching entries in this scratch copy by name, and then
        // userId, name, amount, source and timestamp are read back, while type is never
        // reassigned. For example, timestamp 100 with an incoming ("timestamp", LongValue(250))
        // ends at 250. Params named "_id" or with unknown names are ignored, and a repeated name
        // keeps its last differing value.
        val localParams = toEventParams()
        for (param in eventParams) {
            val localParamMatch = localParams.find { it.name == param.name && it.value != param.value }
            localParamMatch?.value = param.value
        }
        val userIdParam = localParams.findByName("userId")
        if (userIdParam != null) {
            // Each of these casts throws ClassCastException if the incoming param for that name
            // carries a different ColumnValue kind than the field's own.
            val value = userIdParam.value as ColumnValue.LongValue
            userId = value.value
        }
        val nameParam = localParams.findByName("name")
        if (nameParam != null) {
            val value = nameParam.value as ColumnValue.StringValue
            name = value.value
        }
        val amountParam = localParams.findByName("amount")
        if (amountParam != null) {
            val value = amountParam.value as ColumnValue.LongValue
            amount = value.value
        }
        val sourceParam = localParams.findByName("source")
        if (sourceParam != null) {
            val value = sourceParam.value as ColumnValue.StringValue
            source = value.value
        }
        val timestampParam = localParams.findByName("timestamp")
        if (timestampParam != null) {
            val value = timestampParam.value as ColumnValue.LongValue
            timestamp = value.value
        }
    }

    override fun hashCode(): Int {
        // Uses a 31-based fold. For id 1 and userId 2, the first two steps give 1 and then 31 * 1
        // + 2 = 33, because a small non-negative Long hashes to its own value.
        var result = id.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
            .append("\t\t \n")
            .appendLine("\tuserId:$userId")
            .appendLine("\ttype:$type")
            .appendLine("\tname:$name")
            .appendLine("\tamount:$amount")
            .append("\tsource:$source")
        return builder.toString()
    }

    class TransactionSchema {
        /**
         * The column names are the param names plus "_id". SCHEMA holds one shared instance, and
         * each columns() call builds a new list.
         */
        fun columns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", RealColumnType.Companion.instance),
                SelectParameter("userId", RealColumnType.Companion.instance),
                SelectParameter("type", RealColumnType.Companion.instance),
                SelectParameter("name", NumericColumnType.Companion.instance),
                SelectParameter("amount", RealColumnType.Companion.instance),
                SelectParameter("source", NumericColumnType.Companion.instance),
                SelectParameter("timestamp", RealColumnType.Companion.instance)
            )
        }
    }

    companion object {
        val SCHEMA = TransactionSchema()
    }
}
