/*
 * Defines one typed column value: non-null wrappers for Int, Long, Double, Boolean and String, and
 * OrNull wrappers for String, Int, Long and Double. QueryHelpers reads cursor columns into these
 * and turns them into selection arguments.
 */
package analytics.storage

/**
 * The OrNull variants carry SQL NULL as a Kotlin null.
 */
sealed class ColumnValue {
    data class IntValue(val value: Int) : ColumnValue()
    data class LongValue(val value: Long) : ColumnValue()
    data class DoubleValue(var value: Double) : ColumnValue()
    data class BooleanValue(val value : Boolean) : ColumnValue()
    data class StringValue(val value : String) : ColumnValue()
    data class StringOrNullValue(val value : String?) : ColumnValue()
    data class IntOrNullValue(var value: Int?) : ColumnValue()
    data class LongOrNullValue(val value: Long?) : ColumnValue()
    data class DoubleOrNullValue(var value: Double?) : ColumnValue()

}
