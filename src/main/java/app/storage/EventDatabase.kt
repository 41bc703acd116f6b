/*
 * Declares table-level operations on event storage: querying selected columns filtered by
 * EventParam values, inserting a row, deleting by parameters under a comparison operator, updating
 * matched rows (nullable count), and deleting rows by column values.
 */
package app.storage

import analytics.storage.ComparisonOperator
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords

interface EventDatabase {
    fun query(
            tableName: String,
            columns: List<SelectParameter>,
            whereParams: List<EventParam>
    ): List<SelectRecords>

    fun insertRow(
            tableName: String,
            params: List<EventParam>
    ): Long

    fun deleteWhere(
            tableName: String,
            params: List<EventParam>,
            operator: ComparisonOperator
    ): Int

    fun updateWhere(
            tableName: String,
            whereParams: List<EventParam>,
            params: List<EventParam>
    ): Int?

    fun deleteRows(
            tableName: String,
            columnName: String,
            whereValues: List<Long>
    ): Int
}
