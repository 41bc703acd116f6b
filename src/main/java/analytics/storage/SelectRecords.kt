/*
 * Holds one selected row as EventParam pairs; a name lookup returns the first matching value, or
 * null.
 */
package analytics.storage

import app.storage.EventParam

data class SelectRecords(val data: List<EventParam>) {

    fun find(name: String): ColumnValue? {
        val param = data.firstOrNull { it.name == name }
        return param?.value
    }

    operator fun get(name: String): ColumnValue? = find(name)

}
