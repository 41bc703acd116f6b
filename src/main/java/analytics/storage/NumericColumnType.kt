/*
 * Singleton ColumnType case. Its nested Companion's instance returns this same object.
 */
package analytics.storage

object NumericColumnType : ColumnType() {
    object Companion {
        val instance: ColumnType get() = NumericColumnType
    }
}
