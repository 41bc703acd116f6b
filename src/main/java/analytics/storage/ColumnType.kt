package analytics.storage

/**
 * Closed set of column types, so a `when` over them can be exhaustive.
 */
sealed class ColumnType {
    /** The type itself, for callers that write `XColumnType.instance`. */
    val instance: ColumnType get() = this
}
