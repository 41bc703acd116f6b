/*
 * Singleton ColumnType case. Its nested Companion's instance returns this same object.
 */
package analytics.storage

object IntegerColumnType : ColumnType() {
    object Companion {
        val instance: ColumnType get() = IntegerColumnType
    }
}
