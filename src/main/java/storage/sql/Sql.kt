package storage.sql

import java.io.Closeable

/** Binds arguments by 1-based index. */
interface SqlBinder : Closeable {
    fun bindNull(index: Int)
    fun bindLong(index: Int, value: Long)
    fun bindDouble(index: Int, value: Double)
    fun bindString(index: Int, value: String)
    fun bindBlob(index: Int, value: ByteArray)
}

/** A query with its arguments, bound on demand. */
interface SqlStatement {
    fun getSql(): String
    fun bindTo(binder: SqlBinder)
}

/** A compiled statement that inserts a row. */
interface SqlStatementWriter : SqlBinder {
    /** Returns the row id of the inserted row, or -1. */
    fun executeInsert(): Long
}
