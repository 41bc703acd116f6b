/*
 * Pairs a column name with its ColumnType, using data-class equality and copying.
 */
package analytics.storage

data class SelectParameter(
    val columnName: String,
    val columnType: ColumnType
)
