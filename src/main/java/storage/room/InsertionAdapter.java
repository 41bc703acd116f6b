package storage.room;

import androidx.room.RoomDatabase;

import storage.sql.SqlStatementWriter;

/**
 * A base class that can be used to implement an insertion adapter.
 * @param <T> The type parameter of the item to be inserted.
 */
public abstract class InsertionAdapter<T> extends SqlStatementBase {
    public InsertionAdapter(RoomDatabase database) {
        super(database);
    }

    /**
     * Insert the item into database.
     * @param item The item to be inserted.
     */
    public final void insert(T item) {
        // The statement is acquired outside the try, so if acquiring fails there is nothing to
        // release.
        SqlStatementWriter sqlStatement = acquire();
        try {
            bind(sqlStatement, item);
            sqlStatement.executeInsert();
        } finally {
            // Release runs in finally, so the statement goes back even when bind or executeInsert
            // throws.
            release(sqlStatement);
        }
    }

    /**
     * Binds the item into provided SqlStatementWriter.
     * @param statement   The SqlStatementWriter.
     * @param item        The item to bind.
     */
    protected abstract void bind(SqlStatementWriter statement, T item);
}
