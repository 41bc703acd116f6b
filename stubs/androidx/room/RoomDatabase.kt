// Stand-in for androidx.room.RoomDatabase (room-runtime, served only as an AAR): compiles statements on an Android SQLite database.
package androidx.room

import android.database.sqlite.SQLiteDatabase
import storage.sql.SqlStatementWriter

/**
 * Wraps a given SQLiteDatabase, unlike Room's abstract RoomDatabase, which opens its database
 * through a builder.
 */
open class RoomDatabase(val database: SQLiteDatabase) {
    fun compileStatement(sql: String): SqlStatementWriter {
        val statement = database.compileStatement(sql)
        return object : SqlStatementWriter {
            override fun executeInsert() = statement.executeInsert()
            override fun bindNull(index: Int) = statement.bindNull(index)
            override fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)
            override fun bindDouble(index: Int, value: Double) = statement.bindDouble(index, value)
            override fun bindString(index: Int, value: String) = statement.bindString(index, value)
            override fun bindBlob(index: Int, value: ByteArray) = statement.bindBlob(index, value)
            override fun close() = statement.close()
        }
    }
}
