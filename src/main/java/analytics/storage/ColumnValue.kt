package analytics.storage

/**
 * The OrNull variants carry SQL NULL as a Kotlin null. The nested names shadow Kotlin types, so
 * the fields use qualified types.
 */
sealed class ColumnValue {
    data class Int(val anInt: kotlin.Int) : ColumnValue()
    data class Long(val aLong: kotlin.Long) : ColumnValue()
    data class Double(var aDouble: kotlin.Double) : ColumnValue()
    data class Boolean(val aBoolean : kotlin.Boolean) : ColumnValue()
    data class String(val string : kotlin.String) : ColumnValue()
    data class StringOrNull(val string : kotlin.String?) : ColumnValue()
    data class IntOrNull(var anInt: kotlin.Int?) : ColumnValue()
    data class LongOrNull(val aLong: kotlin.Long?) : ColumnValue()
    data class DoubleOrNull(var aDouble: kotlin.Double?) : ColumnValue()

}
