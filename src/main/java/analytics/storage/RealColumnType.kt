/*
 * Singleton ColumnType case. Its nested Companion's instance returns this same object.
 */
package analytics.storage

object RealColumnType : ColumnType() {
    object Companion {
        val instance: ColumnType get() = RealColumnType
    }
}
