/*
 * Gives Room-backed access to the callback_phone_number table, whose rows map to CallbackNumber
 * objects. Each write (insertAll, deleteAll, clearSelection, setSelected) runs as a suspending
 * call through CoroutinesRoom.execute, inside its own transaction, using either the insertion
 * adapter or a pooled statement built in the constructor. Reads come in two forms. Blocking
 * queries (getAll, findByNumber) must run off the main thread. LiveData queries (observeAll,
 * getCount) re-run whenever the table is invalidated. The Job-returning methods hand off to the
 * interface's default bodies, passing this DAO as the receiver.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unchecked")
public final class CallbackPhoneNumberDaoImpl implements CallbackPhoneNumberDao {
  /**
   * Room database that wraps every write below in a transaction, and whose invalidation tracker
   * drives the LiveData queries.
   */
  private final RoomDatabase database;

  /**
   * Reused by insertAll to write each CallbackNumber with the INSERT OR REPLACE statement defined
   * below.
   */
  private final EntityInsertionAdapter<CallbackNumber> insertionAdapter;

  /**
   * Pooled statements: each call acquires one and releases it in a finally block, so the pooled
   * instance is returned even when execution throws.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement clearSelectionStatement;

  private final SharedSQLiteStatement setSelectedStatement;

  public CallbackPhoneNumberDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<CallbackNumber>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a number that was never saved carries no explicit
        // id; with OR REPLACE, a row that collides on a unique key, such as an existing nonzero
        // id, is replaced instead of raising an error.
        return "INSERT OR REPLACE INTO `callback_phone_number` (`id`,`phone_number`,`label`,`country_flag_res`,`selected`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallbackNumber value) {
        // Bind positions must match the placeholder order in createQuery: id, phone_number, label,
        // country_flag_res, selected.
        stmt.bindLong(1, value.getId());
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLabel());
        }
        stmt.bindLong(4, value.getIconResId());
        // selected is stored as 1 or 0; the readers below treat any nonzero value as true.
        final int _tmp = value.isSelected() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM callback_phone_number ";
        return _query;
      }
    };
    this.clearSelectionStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Only rows currently set to 1 are rewritten, so on a table with no selection this changes
        // nothing.
        final String _query = "UPDATE callback_phone_number SET selected = 0 WHERE selected == 1 ";
        return _query;
      }
    };
    this.setSelectedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches by id only, and an id with no row updates zero rows without error; run after
        // clearSelection, it leaves just that row selected.
        final String _query = "UPDATE callback_phone_number SET selected = 1 WHERE id = ? ";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    // The true flag marks the work as transactional for Room, and the caller's coroutine suspends
    // until the callable returns Unit.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        // The statement is acquired before the transaction begins and released after it ends, both
        // on the finally path.
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Job deleteAllAsync() {
    // Delegates to the interface's default body with this DAO as receiver and returns that body's
    // Job.
    return CallbackPhoneNumberDao.DefaultImpls.deleteAllAsync(this);
  }

  @Override
  public Object insertAll(final List<? extends CallbackNumber> numbers,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The whole list is written inside one transaction, so a failure part way through
          // commits none of the batch.
          insertionAdapter.insert(numbers);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object setSelected(final int id, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = setSelectedStatement.acquire();
        int _argIndex = 1;
        // The id is bound to the single placeholder before the transaction starts.
        _stmt.bindLong(_argIndex, id);
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          setSelectedStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<Integer> getCount() {
    // COUNT(*) always yields one row, so the null branches below only guard an empty or null cell;
    // with no selected rows the value is 0.
    final String _sql = "SELECT COUNT(*) FROM callback_phone_number WHERE selected = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable re-runs whenever a write invalidates callback_phone_number; false means the
    // query itself is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"callback_phone_number"},
        false, new Callable<Integer>() {
          @Override
          public Integer call() throws Exception {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
              Integer _result;
              if(_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
              } else {
                _result = null;
              }
              return _result;
            } finally {
              _cursor.close();
            }
          }

          @Override
          protected void finalize() {
            // The query object is reused on every re-run, so it goes back to Room's pool only when
            // this callable is garbage collected.
            _statement.release();
          }
        });
  }

  @Override
  public List<CallbackNumber> getAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws if called on the main thread, so callers must query from a background thread.
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfIconResId = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<CallbackNumber> _result = new ArrayList<CallbackNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallbackNumber _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final int _tmpIconResId;
        _tmpIconResId = _cursor.getInt(_cursorIndexOfIconResId);
        // The constructor takes only number, label and icon; id and selected are then set from
        // their own columns.
        _item = new CallbackNumber(_tmpNumber,_tmpLabel,_tmpIconResId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Both the cursor and the query are released here because this query runs once, unlike the
      // LiveData variants.
      _statement.release();
    }
  }

  // Runs the interface's default implementation inside a transaction.
  @Override
  public Job changeAsync(final int id) {
    this.database.beginTransaction();

    Job job;
    try {
      job = CallbackPhoneNumberDao.DefaultImpls.changeAsync(this, id);
      // Reached only if the default body returns without throwing; otherwise the finally block
      // ends the transaction without marking it successful, and its work rolls back.
      this.database.setTransactionSuccessful();
   } finally {
      this.database.endTransaction();
   }

    return job;
  }

  @Override
  public Job replaceAllAsync(List<? extends CallbackNumber> numbers) {
    // Delegates to the interface's default body with this DAO as receiver.
    return CallbackPhoneNumberDao.DefaultImpls.replaceAllAsync(this, numbers);
  }

  @Override
  public Object clearSelection(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearSelectionStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          clearSelectionStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<CallbackNumber>> observeAll() {
    final String _sql = "SELECT * FROM callback_phone_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Uses the same row mapping as getAll but re-runs on each table invalidation; an empty table
    // emits an empty list.
    return database.getInvalidationTracker().createLiveData(new String[]{"callback_phone_number"},
        false, new Callable<List<CallbackNumber>>() {
          @Override
          public List<CallbackNumber> call() throws Exception {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
              final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
              final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
              final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
              final int _cursorIndexOfIconResId = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
              final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
              final List<CallbackNumber> _result = new ArrayList<CallbackNumber>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final CallbackNumber _item;
                final String _tmpNumber;
                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final int _tmpIconResId;
                _tmpIconResId = _cursor.getInt(_cursorIndexOfIconResId);
                _item = new CallbackNumber(_tmpNumber,_tmpLabel,_tmpIconResId);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final boolean _tmpSelected;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSelected);
                _tmpSelected = _tmp != 0;
                _item.setSelected(_tmpSelected);
                _result.add(_item);
              }
              return _result;
            } finally {
              _cursor.close();
            }
          }

          @Override
          protected void finalize() {
            _statement.release();
          }
        });
  }

  @Override
  public CallbackNumber findByNumber(String number) {
    // With LIMIT 1 the first matching row is returned, or null when none matches.
    final String _sql = "SELECT * FROM callback_phone_number WHERE phone_number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null number is bound as NULL, and because phone_number = NULL is never true in SQL, the
    // method then returns null.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfIconResId = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_res");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final CallbackNumber _result;
      if(_cursor.moveToFirst()) {
        final CallbackNumber _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final int _tmpIconResId;
        _tmpIconResId = _cursor.getInt(_cursorIndexOfIconResId);
        _item = new CallbackNumber(_tmpNumber,_tmpLabel,_tmpIconResId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Job updateAsync(CallbackNumber number, EventBus eventBus) {
    // Delegates to the interface's default body, passing this DAO and the EventBus through.
    return CallbackPhoneNumberDao.DefaultImpls.updateAsync(this, number, eventBus);
  }
}
