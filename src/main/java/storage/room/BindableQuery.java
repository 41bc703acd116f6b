/*
 * Holds a SQL string plus typed argument values recorded through the SqlBinder methods, then
 * replays them onto another binder through bindTo. Instances are recycled through a static pool
 * keyed by capacity. obtain takes the smallest pooled query that can hold the requested argument
 * count, or builds a new one, and release puts the query back and trims the pool. The expected
 * order is obtain, bind, use, then release, and a query should not be used again once released.
 */
package storage.room;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import storage.sql.SqlBinder;
import storage.sql.SqlStatement;

/**
 * Pooled query that can be used for binding only. It is effectively bound data.
 */
public class BindableQuery implements SqlStatement, SqlBinder {
    static final int TYPE_NULL = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_DOUBLE = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_BLOB = 5;

    private volatile String sql;
    final int capacity;
    int argCount;
    /**
     * Each slot's type selects which of the value arrays below holds that argument's value.
     */
    private final int[] argTypes;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;

    // Pool size above which the pool gets trimmed.
    private static final int UNUSED_THRESHOLD = 15;
    // Number of queries kept after trimming the pool.
    private static final int RETAIN_AFTER_PURGE = 10;
    /**
     * Keyed by capacity, so when two released queries share a capacity, the pool keeps only the
     * later one.
     */
    static final TreeMap<Integer, BindableQuery> POOL = new TreeMap<>();

    private BindableQuery(int maxCount) {
        capacity = maxCount;
        // +1 for 1 based indexing
        this.argTypes = new int[maxCount + 1];
        longArgs = new long[maxCount + 1];
        doubleArgs = new double[maxCount + 1];
        stringArgs = new String[maxCount + 1];
        blobArgs = new byte[maxCount + 1][];
    }

    public static BindableQuery obtain(String sql, int maxAllowedArgCount) {
        synchronized (POOL) {
            // ceilingEntry returns the smallest capacity at least as large as requested; e.g.
            // asking for 3 with pooled capacities 2, 5 and 8 takes the 5.
            Map.Entry<Integer, BindableQuery> entry = POOL.ceilingEntry(maxAllowedArgCount);
            if (entry != null) {
                // Removed while the lock is held, so no other thread can obtain the same instance.
                POOL.remove(entry.getKey());
                BindableQuery query = entry.getValue();
                query.init(sql, maxAllowedArgCount);
                return query;
            }
        }

        BindableQuery query = new BindableQuery(maxAllowedArgCount);
        query.init(sql, maxAllowedArgCount);
        return query;
    }

    private static void trimPool() {
        if (POOL.size() > UNUSED_THRESHOLD) { // Threshold # of queries exceeded
            // E.g. with 16 pooled queries, 6 are removed and 10 remain.
            int toRemove = POOL.size() - RETAIN_AFTER_PURGE;
            // Drop the queries with the largest capacity first.
            Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
            while (toRemove-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void close() {

    }

    @Override
    public void bindTo(SqlBinder binder) {
        for (int index = 1 /* 1 based index */; index <= argCount; index++) {
            // A slot whose type is 0, as in a freshly built array, matches no case and is skipped.
            switch (argTypes[index]) {
                case TYPE_NULL:
                    binder.bindNull(index);
                    break;
                case TYPE_LONG:
                    binder.bindLong(index, longArgs[index]);
                    break;
                case TYPE_STRING:
                    binder.bindString(index, stringArgs[index]);
                    break;
                case TYPE_DOUBLE:
                    binder.bindDouble(index, doubleArgs[index]);
                    break;
                case TYPE_BLOB:
                    binder.bindBlob(index, blobArgs[index]);
                    break;
            }
        }
    }

    @Override
    public void bindNull(int index) {
        argTypes[index] = TYPE_NULL;
    }

    @Override
    public void bindLong(int index, long argument) {
        argTypes[index] = TYPE_LONG;
        longArgs[index] = argument;
    }

    @Override
    public void bindDouble(int index, double argument) {
        argTypes[index] = TYPE_DOUBLE;
        doubleArgs[index] = argument;
    }

    @Override
    public void bindString(int index, String argument) {
        argTypes[index] = TYPE_STRING;
        stringArgs[index] = argument;
    }

    @Override
    public void bindBlob(int index, byte[] argument) {
        argTypes[index] = TYPE_BLOB;
        blobArgs[index] = argument;
    }

    /**
     * Returns this query to the pool.
     */
    public void release() {
        synchronized (POOL) {
            // Runs under the pool lock because TreeMap is not thread-safe and obtain may read it
            // from other threads.
            POOL.put(capacity, this);
            trimPool();
        }
    }

    void init(String sql, int argCount) {
        this.sql = sql;
        // argCount is the requested count, which can be smaller than capacity; bindTo walks only
        // this many slots.
        this.argCount = argCount;
    }
}
