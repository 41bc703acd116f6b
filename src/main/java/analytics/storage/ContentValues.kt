/*
 * Copies a list of event parameters into a ContentValues, keyed by each parameter's name. Each one
 * is converted to the put overload that matches its ColumnValue subtype. The same receiver is
 * returned so the call can be chained.
 */
package analytics.storage

import android.content.ContentValues
import app.storage.EventParam

fun ContentValues.toContentValues(params: List<EventParam>): ContentValues {
    params.forEach {
        val value = it.value
        // Nullable variants pass their possibly null value straight through. A repeated name
        // overwrites the earlier entry. An empty list leaves the receiver unchanged.
        when (value) {
            is ColumnValue.IntValue -> put(it.name, value.value)
            is ColumnValue.LongValue -> put(it.name, value.value)
            is ColumnValue.DoubleValue -> put(it.name, value.value)
            is ColumnValue.BooleanValue -> put(it.name, value.value)
            is ColumnValue.StringValue -> put(it.name, value.value)
            is ColumnValue.IntOrNullValue -> put(it.name, value.value)
            is ColumnValue.LongOrNullValue -> put(it.name, value.value)
            is ColumnValue.DoubleOrNullValue -> put(it.name, value.value)
            is ColumnValue.StringOrNullValue -> put(it.name, value.value)
        }
    }

    return this
}
