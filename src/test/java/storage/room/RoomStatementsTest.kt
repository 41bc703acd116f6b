/*
 * Runs inserts through Room-style helpers against an in-memory SQLite database under Robolectric,
 * then reads the whole table back.
 */
package storage.room

import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.sql.SqlStatementWriter

@RunWith(RobolectricTestRunner::class)
class RoomStatementsTest {
    @Test
    fun adapterAndBoundQueryInsertRows() {
        // Passing null to create gives an in-memory database, so each run starts with an empty
        // table.
        val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE t(a INTEGER, b TEXT)") }
        val database = RoomDatabase(db)
        val insert = "INSERT INTO t(a, b) VALUES(?, ?)"
        val adapter = object : InsertionAdapter<Pair<Long, String>>(database) {
            override fun createQuery() = insert
            // Placeholders are 1-based: index 1 fills column a and index 2 fills column b.
            override fun bind(statement: SqlStatementWriter, item: Pair<Long, String>) {
                statement.bindLong(1, item.first)
                statement.bindString(2, item.second)
            }
        }
        adapter.insert(1L to "x")
        adapter.insert(2L to "y")
        // Both placeholders are bound before the query is released, and bindNull(2) leaves b as
        // NULL, which the check below prints as '-'.
        val query = BindableQuery.obtain(insert, 2).apply { bindLong(1, 3); bindNull(2) }
        database.compileStatement(query.getSql()).apply { query.bindTo(this); executeInsert() }
        query.release()
        // After release the next obtain returns the same instance, even with different SQL and
        // fewer arguments.
        assertSame(query, BindableQuery.obtain("SELECT 1", 1))
        db.rawQuery("SELECT group_concat(a || ':' || ifnull(b, '-')) FROM t", null).use {
            it.moveToFirst()
            // The rows come back as 1:x and 2:y from the adapter and 3:- from the bound query.
            assertEquals("1:x,2:y,3:-", it.getString(0))
        }
    }
}
