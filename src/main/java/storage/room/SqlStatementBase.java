package storage.room;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.room.RoomDatabase;
import storage.sql.SqlStatementWriter;

/**
 * Shares one compiled statement between uses; a use while it is taken gets a fresh statement.
 */
public abstract class SqlStatementBase {
    private final AtomicBoolean lock = new AtomicBoolean(false);
    private final RoomDatabase database;
    private volatile SqlStatementWriter statement;

    public SqlStatementBase(RoomDatabase database) {
        this.database = database;
    }

    /** The SQL of the statement. */
    protected abstract String createQuery();

    protected SqlStatementWriter acquire() {
        if (!lock.compareAndSet(false, true)) {
            return database.compileStatement(createQuery());
        }
        if (statement == null) {
            statement = database.compileStatement(createQuery());
        }
        return statement;
    }

    protected void release(SqlStatementWriter statement) {
        if (statement == this.statement) {
            lock.set(false);
        }
    }
}
