/*
 * Extends EventRepository with a delete of rows whose named column matches any of the given Long
 * values.
 */
package app.storage

interface DeletableEventRepository : EventRepository {
    fun deleteRows(
            tableName: String,
            columnName: String,
            values: List<Long>
    ): Int
}
