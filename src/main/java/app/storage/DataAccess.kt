package app.storage

import android.database.sqlite.SQLiteDatabase

/**
 * Empties a table of the given database.
 */
internal class DataAccess(private val database: SQLiteDatabase) : TableCleaner {
    override fun clearTable(tableName: String) {
        database.delete(tableName, null, null)
    }
}
