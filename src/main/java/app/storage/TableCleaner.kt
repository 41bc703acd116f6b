/*
 * Declares one operation that clears the table named by the string.
 */
package app.storage

interface TableCleaner {
    fun clearTable(tableName: String)
}
