/*
 * Implements EventDatabase over one writable SQLiteDatabase obtained from the helper at
 * construction. Each operation turns its id or EventParam lists into a selection with ?
 * placeholders plus a string argument array and hands both to the matching SQLiteDatabase call.
 * Deletes and updates build their conditions through QueryHelpers.appendCondition, while query
 * writes its own equality terms and reads rows back with QueryHelpers.readColumns.
 */
package app.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.QueryHelpers
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import analytics.storage.toContentValues
import app.logging.DevToDevLogger as Logger

internal class SqlStorage(sqLiteHelper: SQLiteOpenHelper) : EventDatabase {

    /**
     * Opening here means construction may create or upgrade the database on disk.
     */
    private val database: SQLiteDatabase = sqLiteHelper.writableDatabase

    /**
     * Created only on first use, which is the events or reports failure path in query.
     */
    private val lazyDao = lazy {
        DataAccess(database)
    }

    /**
     * Deletes rows whose column value is in whereValues and returns SQLite's count; the loop adds
     * one "?, " fewer than there are ids and "?)" closes the list, so ids 4, 7, 9 give "col IN (?,
     * ?, ?)" with args "4", "7", "9".
     */
    override fun deleteRows(
        tableName: String,
        columnName: String,
        whereValues: List<Long>
    ): Int {
        val selection = StringBuilder()
        val selectionArgs = ArrayList<String>()
        selection.append("$columnName IN (")

        // placeholder
        for (i in 1 until whereValues.size) {
            selection.append("?, ")
        }
        selection.append("?)")

        whereValues.forEach {
            selectionArgs.add(it.toString())
        }
        return database.delete(
            tableName,
            selection.toString(),
            selectionArgs.toTypedArray()
        )
    }

    /**
     * Each param contributes its term and argument through appendCondition, with removerPattern
     * picking the comparison; returns the deleted row count.
     */
    override fun deleteWhere(
        tableName: String,
        whereValues: List<EventParam>,
        removerPattern: ComparisonOperator
    ): Int {
        val selection = StringBuilder()
        val selectionArgs = ArrayList<String?>()
        whereValues.forEach {
            QueryHelpers.appendCondition(it, selection, selectionArgs, removerPattern)
        }
        // Several row ids to delete become one IN list; for EXCEPT_ONE the terms joined with
        // "and" already keep every given row.
        if (whereValues.size > 1 && removerPattern === ComparisonOperator.JEST_ONE) {
            // Only the text is rebuilt: the args collected above are kept, and the placeholder
            // count equals whereValues.size, so two params give "_id IN (?, ?)".
            selection.clear()
            selection.append("_id IN (")
            for (i in 1 until whereValues.size) {
                selection.append("?, ")
            }
            selection.append("?)")
        }
        return database.delete(
            tableName,
            selection.toString(),
            selectionArgs.toTypedArray()
        )
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
     */
    override fun insertRow(tableName: String, values: List<EventParam>): Long {
        val contentValues = ContentValues().toContentValues(values)
        return database.insert(tableName, null, contentValues)
    }

    /**
     * Returns the chosen columns of rows matching all whereParams, ordered by _id; an empty
     * whereParams yields a null selection, so every row is read.
     */
    override fun query(
        tableName: String,
        tableColumns: List<SelectParameter>,
        whereParams: List<EventParam>
    ): List<SelectRecords> {
        val projection = tableColumns.map { it.columnName }.toTypedArray<String>()
        // Arguments follow the order of whereParams, matching the "name = ?" terms built
        // below. A null value binds no argument: its term is "name IS NULL".
        val args = whereParams.map {
            when (val value = it.value) {
                is ColumnValue.BooleanValue -> {
                    if (value.value) "1" else "0"
                }
                is ColumnValue.DoubleValue -> {
                    value.value.toString()
                }
                is ColumnValue.DoubleOrNullValue -> {
                    value.value?.toString()
                }
                is ColumnValue.IntValue -> {
                    value.value.toString()
                }
                is ColumnValue.IntOrNullValue -> {
                    value.value?.toString()
                }
                is ColumnValue.LongValue -> {
                    value.value.toString()
                }
                is ColumnValue.LongOrNullValue -> {
                    value.value?.toString()
                }
                is ColumnValue.StringValue -> {
                    value.value
                }
                is ColumnValue.StringOrNullValue -> {
                    value.value
                }
            }
        }
        // For params a = 1, b = null, c = "x" the selection is "a = ? and b IS NULL and c = ?" and
        // the bound args are "1" and "x".
        val values = args.filterNotNull().toTypedArray<String>()

        val selection: String? = if (whereParams.isEmpty()) {
            null
        } else {
            val selectionBuilder = StringBuilder()
            whereParams.forEachIndexed { i, it ->
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                // Indexes the unfiltered args, so position i still matches whereParams[i].
                selectionBuilder.append(if (args[i] == null) "${it.name} IS NULL" else "${it.name} = ?")
            }
            selectionBuilder.toString()
        }

        val records = ArrayList<SelectRecords>()

        var cursor: Cursor? = null
        try {
            cursor = database.query(
                tableName,
                projection,
                selection,
                values,
                null,
                null,
                "_id"
            )
            while (cursor.moveToNext()) {
                val columnValues = QueryHelpers.readColumns(cursor, tableColumns)
                records.add(SelectRecords(columnValues))
            }
        } catch (e: RuntimeException) {
            // On failure, the events and reports tables are cleared through DataAccess while other
            // tables only log; rows read before the error are still returned.
            if (tableName == "events" || tableName == "reports") {
                lazyDao.value.clearTable(tableName)
            } else {
                Logger.error("[Database Module] select err:", e)
            }
        } finally {
            cursor?.close()
        }

        return records
    }

    /**
     * Sets updateValues on rows matching all whereValues, each term built by appendCondition with
     * JEST_ONE, and returns the updated row count.
     */
    override fun updateWhere(
        tableName: String,
        whereValues: List<EventParam>,
        updateValues: List<EventParam>
    ): Int {
        val selection = StringBuilder()
        val selectionArgs = ArrayList<String?>()
        val contentValues = ContentValues().toContentValues(updateValues)
        whereValues.forEach {
            QueryHelpers.appendCondition(it, selection, selectionArgs, ComparisonOperator.JEST_ONE)
        }
        return database.update(
            tableName,
            contentValues,
            selection.toString(),
            selectionArgs.toTypedArray()
        )
    }
}
