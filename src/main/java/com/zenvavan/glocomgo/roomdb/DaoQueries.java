/*
 * Helpers that let the hand-written DAOs run raw SQL through Room. statement and execute bind
 * arguments by position, while list, first and number read rows through a RowMapper and close
 * everything afterwards. live and paged hand queries to Room's invalidation tracker, so results
 * refresh when the named tables change. The column readers look columns up by name.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Query plumbing shared by the DAO implementations written by hand (ChatDaoImpl, SmsDaoImpl,
 * SmsStoreImpl): every value goes in as a bound parameter, rows come out through a RowMapper.
 */
final class DaoQueries {

    /**
     * Called once per row with the cursor already positioned; it reads the current row and must
     * not move the cursor.
     */
    interface RowMapper<T> {
        T map(Cursor cursor);
    }

    private DaoQueries() {
    }

    /**
     * Parameters are 1-based. null binds NULL, a String binds as text, a Boolean as 1 or 0, and
     * any other value as a Number's longValue, so 2.9 binds 2 and a value that is not a Number
     * throws ClassCastException.
     */
    static RoomSQLiteQuery statement(String sql, Object... args) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                query.bindNull(i + 1);
            } else if (arg instanceof String) {
                query.bindString(i + 1, (String) arg);
            } else if (arg instanceof Boolean) {
                query.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else {
                query.bindLong(i + 1, ((Number) arg).longValue());
            }
        }
        return query;
    }

    static <T> List<T> list(RoomDatabase db, RowMapper<T> mapper, String sql, Object... args) {
        RoomSQLiteQuery query = statement(sql, args);
        Cursor cursor = DBUtil.query(db, query, false, null);
        try {
            List<T> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(mapper.map(cursor));
            }
            return result;
        } finally {
            // Closes the cursor and then returns the pooled query to Room, even when a mapper
            // throws.
            cursor.close();
            query.release();
        }
    }

    /** The first row, or null when there is none. */
    static <T> T first(RoomDatabase db, RowMapper<T> mapper, String sql, Object... args) {
        List<T> rows = list(db, mapper, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The number in the first column of the first row, 0 when there is no row or it is NULL. */
    static long number(RoomDatabase db, String sql, Object... args) {
        // A NULL value, such as SUM over no rows, becomes 0, and so does an empty result.
        Long value = first(db, cursor -> cursor.isNull(0) ? 0L : cursor.getLong(0), sql, args);
        return value == null ? 0 : value;
    }

    /** Runs an INSERT (returning the new row id) or an UPDATE/DELETE (returning the rows changed). */
    static long execute(RoomDatabase db, boolean insert, String sql, Object... args) {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = db.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else if (arg instanceof String) {
                statement.bindString(i + 1, (String) arg);
            } else if (arg instanceof Boolean) {
                statement.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else {
                statement.bindLong(i + 1, ((Number) arg).longValue());
            }
        }
        // The statement runs in its own transaction, or joins the caller's if one is open. Room
        // checks for table changes when the outermost transaction ends, which is how live queries
        // notice the write.
        db.beginTransaction();
        try {
            // executeInsert gives the new row id, or -1 when no row was inserted;
            // executeUpdateDelete gives the number of rows changed.
            long result = insert ? statement.executeInsert() : statement.executeUpdateDelete();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            try {
                statement.close();
            } catch (IOException ignored) {
            }
        }
    }

    static <T> LiveData<T> live(RoomDatabase db, String[] tables, Callable<T> callable) {
        // While the LiveData is observed, Room reruns the callable off the main thread whenever
        // any listed table changes.
        return db.getInvalidationTracker().createLiveData(tables, false, callable);
    }

    static <T> DataSource.Factory<Integer, T> paged(RoomDatabase db, RowMapper<T> mapper, String[] tables, String sql, Object... args) {
        return new DataSource.Factory<Integer, T>() {
            @Override
            public DataSource<Integer, T> create() {
                // Each create() binds a fresh statement, because an invalidated source is replaced
                // by a new one from this factory. LimitOffsetDataSource wraps the SQL in COUNT and
                // LIMIT/OFFSET queries, so the SQL's ORDER BY decides page order.
                return new LimitOffsetDataSource<T>(db, statement(sql, args), false, tables) {
                    @Override
                    protected List<T> convertRows(Cursor cursor) {
                        List<T> rows = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            rows.add(mapper.map(cursor));
                        }
                        return rows;
                    }
                };
            }
        };
    }

    static Integer integerOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Returns null for a SQL NULL instead of 0; getColumnIndexOrThrow throws when the column
        // is absent.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Long longOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static long getLong(Cursor cursor, String column) {
        // A NULL column reads as 0 here; longOrNull keeps NULL distinct.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
