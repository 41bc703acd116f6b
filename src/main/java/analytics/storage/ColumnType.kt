package analytics.storage

/**
 * Closed set of column types, so a `when` over them can be exhaustive.
 */
sealed class ColumnType
