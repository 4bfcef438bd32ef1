/*
 * Room implementation of FeedbackDao over the advance_feedback table. The constructor builds three
 * reusable statement holders once: one insert adapter and two shared delete statements. insert,
 * deleteById and deleteAll borrow one per call and run it inside a transaction. getById runs a
 * fresh bound query and maps the first row back to an AdvanceFeedback through its setters. Column
 * "what" carries the message and "where" carries the location, in both directions.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FeedbackDaoImpl extends FeedbackDao {
    // Database that owns the transactions and prepared statements every method uses.
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<AdvanceFeedback> __insertionAdapterOfAdvanceFeedback;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FeedbackDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // OR REPLACE overwrites an existing row with the same id instead of failing. Since
        // recordId starts at 1, repeated inserts of fresh objects keep a single row.
        this.__insertionAdapterOfAdvanceFeedback = new EntityInsertionAdapter<AdvanceFeedback>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `advance_feedback` (`id`,`type`,`product`,`what`,`where`,`attention`,`when`,`benefit`,`file_image1`,`file_image2`,`file_image3`,`file_video`,`content_image1`,`content_image2`,`content_image3`,`content_video`,`duration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AdvanceFeedback entity) {
                stmt.bindLong(1, (long)entity.getRecordId());
                stmt.bindLong(2, (long)entity.getType());
                stmt.bindLong(3, (long)entity.getProduct());
                if (entity.getMessage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.getMessage());
                }

                if (entity.getLocation() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.getLocation());
                }

                if (entity.getAttention() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.getAttention());
                }

                if (entity.getWhen() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.getWhen());
                }

                if (entity.getBenefit() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.getBenefit());
                }

                if (entity.getFileImage1() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, entity.getFileImage1());
                }

                if (entity.getFileImage2() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, entity.getFileImage2());
                }

                if (entity.getFileImage3() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, entity.getFileImage3());
                }

                if (entity.getFileVideo() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, entity.getFileVideo());
                }

                if (entity.getContentImage1() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, entity.getContentImage1());
                }

                if (entity.getContentImage2() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, entity.getContentImage2());
                }

                if (entity.getContentImage3() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, entity.getContentImage3());
                }

                if (entity.getContentVideo() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, entity.getContentVideo());
                }

                stmt.bindLong(17, entity.getDuration());
            }
        };
        // Shared statements are compiled once, lent out by acquire and handed back by release, so
        // every use must release in a finally.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM advance_feedback WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM advance_feedback";
            }
        };
    }

    @Override
    public void insert(AdvanceFeedback feedback) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // The transaction commits only if setTransactionSuccessful ran. If the insert throws,
        // endTransaction rolls the work back and the exception propagates.
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfAdvanceFeedback.insert(feedback);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void deleteById(int id) {
        this.__db.assertNotSuspendingTransaction();
        // The statement is bound before the transaction opens and released after it ends, whether
        // or not the delete succeeds.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, (long)id);
        this.__db.beginTransaction();

        try {
            // Deleting an id with no row changes nothing and is not an error.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteById.release(_stmt);
        }

    }

    @Override
    public AdvanceFeedback getById(int id) {
        final String _sql = "SELECT * FROM advance_feedback WHERE id = ?";
        // Pooled query object sized for one argument; the finally below releases it.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long)id);
        this.__db.assertNotSuspendingTransaction();
        // No cursor copy is requested and no cancellation signal is passed.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        AdvanceFeedback _result;
        label203: {
            try {
                // Columns are looked up by name, so a missing column throws before any row is
                // read.
                int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                int _cursorIndexOfProduct = CursorUtil.getColumnIndexOrThrow(_cursor, "product");
                int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "what");
                int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "where");
                int _cursorIndexOfAttention = CursorUtil.getColumnIndexOrThrow(_cursor, "attention");
                int _cursorIndexOfWhen = CursorUtil.getColumnIndexOrThrow(_cursor, "when");
                int _cursorIndexOfBenefit = CursorUtil.getColumnIndexOrThrow(_cursor, "benefit");
                int _cursorIndexOfFileImage = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image1");
                int _cursorIndexOfFileImage1 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image2");
                int _cursorIndexOfFileImage2 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image3");
                int _cursorIndexOfFileVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "file_video");
                int _cursorIndexOfContentImage = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image1");
                int _cursorIndexOfContentImage1 = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image2");
                int _cursorIndexOfContentImage2 = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image3");
                int _cursorIndexOfContentVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "content_video");
                int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                // Only the first matching row is mapped; any further rows are ignored.
                if (_cursor.moveToFirst()) {
                    AdvanceFeedback feedback = new AdvanceFeedback();
                    feedback.setRecordId(_cursor.getInt(_cursorIndexOfId));
                    feedback.setType(_cursor.getInt(_cursorIndexOfType));
                    feedback.setProduct(_cursor.getInt(_cursorIndexOfProduct));
                    feedback.setMessage(_cursor.getString(_cursorIndexOfMessage));
                    feedback.setLocation(_cursor.getString(_cursorIndexOfLocation));
                    feedback.setAttention(_cursor.getString(_cursorIndexOfAttention));
                    feedback.setWhen(_cursor.getString(_cursorIndexOfWhen));
                    feedback.setBenefit(_cursor.getString(_cursorIndexOfBenefit));
                    feedback.setFileImage1(_cursor.getString(_cursorIndexOfFileImage));
                    feedback.setFileImage2(_cursor.getString(_cursorIndexOfFileImage1));
                    feedback.setFileImage3(_cursor.getString(_cursorIndexOfFileImage2));
                    feedback.setFileVideo(_cursor.getString(_cursorIndexOfFileVideo));
                    feedback.setContentImage1(_cursor.getString(_cursorIndexOfContentImage));
                    feedback.setContentImage2(_cursor.getString(_cursorIndexOfContentImage1));
                    feedback.setContentImage3(_cursor.getString(_cursorIndexOfContentImage2));
                    feedback.setContentVideo(_cursor.getString(_cursorIndexOfContentVideo));
                    feedback.setDuration(_cursor.getLong(_cursorIndexOfDuration));
                    _result = feedback;
                    // Breaking out of the labelled block skips the null assignment and the inner
                    // return. The finally still closes the cursor and releases the query, and the
                    // mapped object is returned at the end.
                    break label203;
                }

                // No row matched the id, so the method returns null.
                _result = null;
            } finally {
                _cursor.close();
                _statement.release();
            }

            return _result;
        }

        return _result;
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // Follows the same borrow, transaction and release pattern as deleteById, with nothing to
        // bind, and empties the whole table.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }

    }
}
