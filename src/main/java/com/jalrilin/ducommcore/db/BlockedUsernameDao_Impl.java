/*
 * Implementation of BlockedUsernameDao over a RoomDatabase. The constructor prepares two insertion
 * adapters, IGNORE for single inserts and REPLACE for lists, plus two reusable delete statements.
 * Each method binds its arguments and runs inside a transaction or a cursor query. Pooled
 * statements and cursors are released in finally blocks, so they go back even when the SQL throws.
 * Query methods rebuild each row by passing the username to the constructor and assigning id
 * afterwards.
 */
package com.jalrilin.ducommcore.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BlockedUsernameDao_Impl implements BlockedUsernameDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlockedUsername> __insertionAdapterOfBlockedUsername;

  private final EntityInsertionAdapter<BlockedUsername> __insertionAdapterOfBlockedUsername_1;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBlockUsername;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BlockedUsernameDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlockedUsername = new EntityInsertionAdapter<BlockedUsername>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid, while a non-zero
        // id is stored as given; a fresh BlockedUsername with id 0 thus gets the next free id,
        // such as 5.
        return "INSERT OR IGNORE INTO `BlockedUsername` (`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BlockedUsername value) {
        statement.bindLong(1, value.id);
        // A null username is bound as SQL NULL rather than passed to bindString.
        if (value.username == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.username);
        }
      }
    };
    // Same column binding as above but with INSERT OR REPLACE, so a row whose id already exists is
    // overwritten.
    this.__insertionAdapterOfBlockedUsername_1 = new EntityInsertionAdapter<BlockedUsername>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BlockedUsername` (`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BlockedUsername value) {
        statement.bindLong(1, value.id);
        if (value.username == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.username);
        }
      }
    };
    // Shared statements are compiled once and handed out through acquire/release, so every caller
    // must release what it acquired.
    this.__preparedStmtOfDeleteBlockUsername = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlockedUsername WHERE username =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from BlockedUsername";
        return _query;
      }
    };
  }

  @Override
  public long insertBlockedUsername(final BlockedUsername contact) {
    // Throws if this thread is inside a coroutine-suspending transaction, before a blocking one is
    // opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when the IGNORE rule skipped the row.
      long _result = __insertionAdapterOfBlockedUsername.insertAndReturnId(contact);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBlockedUsernameList(final List<BlockedUsername> contactList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction: if any insert throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back the whole list.
      __insertionAdapterOfBlockedUsername_1.insert(contactList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBlockUsername(final String username) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBlockUsername.acquire();
    int _argIndex = 1;
    if (username == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, username);
    }
    // The argument is bound before the transaction opens; release runs in finally after
    // endTransaction, so the statement returns to the pool even on failure.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBlockUsername.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public BlockedUsername isUsernameIsBlocked(final String username) {
    final String _sql = "SELECT * FROM BlockedUserName WHERE username =?";
    // Pooled query holder sized for one bind argument; it must be released after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    __db.assertNotSuspendingTransaction();
    // Runs without copying the cursor (false) and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final BlockedUsername _result;
      // Only the first row is read: with several rows for the same name, whichever SQLite returns
      // first is used, and an empty result yields null.
      if (_cursor.moveToFirst()) {
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _result = new BlockedUsername(_tmpUsername);
        // id is assigned after construction because the constructor accepts only the username.
        _result.id = _cursor.getInt(_cursorIndexOfId);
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
  public List<BlockedUsername> getBlockedUsernameList() {
    final String _sql = "SELECT * FROM BlockedUserName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<BlockedUsername> _result = new ArrayList<BlockedUsername>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BlockedUsername _item;
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _item = new BlockedUsername(_tmpUsername);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * This DAO needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
