/*
 * Maps MessageThread objects to and from the MessageThread table through Room. Writes use one of
 * two insertion adapters: one skips a row that conflicts with an existing one, and the other
 * replaces it. The remaining writes use five reusable prepared statements. Each write runs inside
 * a transaction that commits only if the statement finishes without throwing. Reads open a cursor,
 * find column positions by name, and rebuild each row as a MessageThread through its constructor
 * plus the setMuted and setCanPostMessage setters, with booleans stored as 0 or 1. The LiveData
 * query repeats the same row mapping whenever Room reports that the table changed.
 */
package com.jalrilin.ducommcore.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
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
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageThreadDao_Impl implements MessageThreadDao {
  // Room database that every statement, transaction and query in this class runs against; the same
  // instance is handed to each adapter and shared statement built in the constructor.
  private final RoomDatabase __db;

  // Single-row insert adapter using INSERT OR IGNORE, so a row that conflicts with an existing one
  // is skipped and the stored row keeps its old values.
  private final EntityInsertionAdapter<MessageThread> __insertionAdapterOfMessageThread;

  // List insert adapter using INSERT OR REPLACE, so a conflicting row is removed and rewritten
  // with every column taken from the new object.
  private final EntityInsertionAdapter<MessageThread> __insertionAdapterOfMessageThread_1;

  // Reusable statement that sets threadType for one threadId; it is acquired and released around
  // each updateThreadType call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateThreadType;

  // Reusable statement that sets unreadCount to 0 for one thread, used by the one-argument
  // updateUnread.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUnread;

  // Reusable statement that stores the latest content and timeStamp for one thread and adds to its
  // unreadCount, used by the four-argument updateUnread.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUnread_1;

  // Reusable statement that deletes the row for one threadId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteThread;

  // Reusable statement with no parameters that empties the MessageThread table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds every adapter and shared statement up front; each one only supplies its SQL through
  // createQuery, plus bind logic for the adapters, while Room prepares and caches the actual
  // statement.
  public MessageThreadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageThread = new EntityInsertionAdapter<MessageThread>(__db) {
      @Override
      public String createQuery() {
        // The column list and placeholder order fix the bind indexes 1 to 14 used in bind below;
        // adding or reordering a column means changing both this SQL and every index in bind, and
        // the replace adapter repeats the same list.
        return "INSERT OR IGNORE INTO `MessageThread` (`threadId`,`threadName`,`threadImage`,`content`,`contentType`,`contentSequenceId`,`timeStamp`,`unreadCount`,`threadType`,`jaUserNamesStr`,`activeCallId`,`muted`,`canPostMessage`,`isContentDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageThread value) {
        // Each String column is bound as SQL NULL when its field is null, so bindString is never
        // called with null.
        if (value.threadId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.threadId);
        }
        if (value.threadName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.threadName);
        }
        if (value.threadImage == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.threadImage);
        }
        if (value.content == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.content);
        }
        if (value.contentType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.contentType);
        }
        // contentSequenceId, timeStamp and unreadCount always go through bindLong with no null
        // case, so these columns always receive a number.
        stmt.bindLong(6, value.contentSequenceId);
        stmt.bindLong(7, value.timeStamp);
        stmt.bindLong(8, value.unreadCount);
        if (value.threadType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.threadType);
        }
        if (value.getJaUserNamesStr() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getJaUserNamesStr());
        }
        if (value.getActiveCallId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getActiveCallId());
        }
        // Booleans are written as 1 for true and 0 for false; the read methods turn any non-zero
        // value back into true.
        final int _tmp;
        _tmp = value.getMuted() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getCanPostMessage() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getIsContentDeleted() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
      }
    };
    // Uses the same 14-column binding as the ignore adapter above, and only the conflict clause in
    // createQuery differs, so both bind methods must change together when columns change.
    this.__insertionAdapterOfMessageThread_1 = new EntityInsertionAdapter<MessageThread>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MessageThread` (`threadId`,`threadName`,`threadImage`,`content`,`contentType`,`contentSequenceId`,`timeStamp`,`unreadCount`,`threadType`,`jaUserNamesStr`,`activeCallId`,`muted`,`canPostMessage`,`isContentDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageThread value) {
        if (value.threadId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.threadId);
        }
        if (value.threadName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.threadName);
        }
        if (value.threadImage == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.threadImage);
        }
        if (value.content == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.content);
        }
        if (value.contentType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.contentType);
        }
        stmt.bindLong(6, value.contentSequenceId);
        stmt.bindLong(7, value.timeStamp);
        stmt.bindLong(8, value.unreadCount);
        if (value.threadType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.threadType);
        }
        if (value.getJaUserNamesStr() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getJaUserNamesStr());
        }
        if (value.getActiveCallId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getActiveCallId());
        }
        final int _tmp;
        _tmp = value.getMuted() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getCanPostMessage() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getIsContentDeleted() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
      }
    };
    this.__preparedStmtOfUpdateThreadType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE MessageThread SET threadType = ? WHERE threadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUnread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE MessageThread SET unreadCount = 0 WHERE threadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUnread_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders are bound in the order content, increment, timeStamp, threadId; unreadCount
        // grows by the bound amount rather than being overwritten, so a row with 3 unread updated
        // with 2 ends up with 5.
        final String _query = "UPDATE MessageThread SET content = ?, unreadCount = unreadCount + ? , timeStamp = ? WHERE threadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteThread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from MessageThread WHERE threadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from MessageThread";
        return _query;
      }
    };
  }

  // Inserts one thread with INSERT OR IGNORE inside a transaction and returns the row id from
  // insertAndReturnId; on Android the id reported for a row skipped by the conflict is -1.
  @Override
  public Long insertMsgThreadList(final MessageThread messageThread) {
    // Room guard, run before any database work, that the caller is not inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfMessageThread.insertAndReturnId(messageThread);
      // setTransactionSuccessful is reached only if the insert did not throw; otherwise
      // endTransaction in finally rolls the work back, and every write method below follows the
      // same pattern.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list in one transaction with INSERT OR REPLACE, so an exception on any row
  // also undoes the rows already written in this call.
  @Override
  public void insertMsgThreadList(final List<MessageThread> messageThreadList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageThread_1.insert(messageThreadList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateThreadType(final String threadId, final String threadType) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement, and the release in finally returns it for the next
    // caller even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateThreadType.acquire();
    int _argIndex = 1;
    // Index 1 is threadType and index 2 is threadId, matching SET then WHERE in the SQL; a null
    // threadId binds NULL, and threadId = NULL matches no row in SQL, so nothing is updated.
    if (threadType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threadType);
    }
    _argIndex = 2;
    if (threadId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threadId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateThreadType.release(_stmt);
    }
  }

  // Resets the thread's unreadCount to 0 and leaves the other columns unchanged; an unknown
  // threadId updates no row.
  @Override
  public void updateUnread(final String threadId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnread.acquire();
    int _argIndex = 1;
    if (threadId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threadId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUnread.release(_stmt);
    }
  }

  // Adds unreadMsgCount to the stored unread count and overwrites content and timeStamp in a
  // single statement run inside a transaction.
  @Override
  public void updateUnread(final String threadId, final int unreadMsgCount,
      final String lastMsgContent, final long timeStamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnread_1.acquire();
    int _argIndex = 1;
    // A null lastMsgContent sets the stored content to NULL instead of keeping the old value.
    if (lastMsgContent == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastMsgContent);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, unreadMsgCount);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, timeStamp);
    _argIndex = 4;
    if (threadId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threadId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUnread_1.release(_stmt);
    }
  }

  // Deletes the row whose threadId equals mThreadId; a null id binds NULL and deletes nothing.
  @Override
  public void deleteThread(final String mThreadId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteThread.acquire();
    int _argIndex = 1;
    if (mThreadId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mThreadId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteThread.release(_stmt);
    }
  }

  // Deletes every MessageThread row; the statement has no parameters, so nothing is bound before
  // it runs.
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

  // Reads all threads on the calling thread, newest timeStamp first, and returns an empty list
  // when the table has no rows.
  @Override
  public List<MessageThread> loadAllMessageThreadList() {
    final String _sql = "SELECT * FROM MessageThread ORDER BY timeStamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is closed and the pooled query object released in finally, including when mapping
    // a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query; getColumnIndexOrThrow throws if the
      // result lacks a column, for example when the table schema and this mapping disagree.
      final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
      final int _cursorIndexOfThreadName = CursorUtil.getColumnIndexOrThrow(_cursor, "threadName");
      final int _cursorIndexOfThreadImage = CursorUtil.getColumnIndexOrThrow(_cursor, "threadImage");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfContentSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSequenceId");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
      final int _cursorIndexOfThreadType = CursorUtil.getColumnIndexOrThrow(_cursor, "threadType");
      final int _cursorIndexOfJaUserNamesStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jaUserNamesStr");
      final int _cursorIndexOfActiveCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeCallId");
      final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
      final int _cursorIndexOfCanPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "canPostMessage");
      final int _cursorIndexOfIsContentDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isContentDeleted");
      // Capacity is set to the row count up front, and the list receives one MessageThread per row
      // in cursor order.
      final List<MessageThread> _result = new ArrayList<MessageThread>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpThreadId;
        if (_cursor.isNull(_cursorIndexOfThreadId)) {
          _tmpThreadId = null;
        } else {
          _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
        }
        final String _tmpThreadName;
        if (_cursor.isNull(_cursorIndexOfThreadName)) {
          _tmpThreadName = null;
        } else {
          _tmpThreadName = _cursor.getString(_cursorIndexOfThreadName);
        }
        final String _tmpThreadImage;
        if (_cursor.isNull(_cursorIndexOfThreadImage)) {
          _tmpThreadImage = null;
        } else {
          _tmpThreadImage = _cursor.getString(_cursorIndexOfThreadImage);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final String _tmpContentType;
        if (_cursor.isNull(_cursorIndexOfContentType)) {
          _tmpContentType = null;
        } else {
          _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        }
        final long _tmpContentSequenceId;
        _tmpContentSequenceId = _cursor.getLong(_cursorIndexOfContentSequenceId);
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final int _tmpUnreadCount;
        _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        final String _tmpThreadType;
        if (_cursor.isNull(_cursorIndexOfThreadType)) {
          _tmpThreadType = null;
        } else {
          _tmpThreadType = _cursor.getString(_cursorIndexOfThreadType);
        }
        final String _tmpJaUserNamesStr;
        if (_cursor.isNull(_cursorIndexOfJaUserNamesStr)) {
          _tmpJaUserNamesStr = null;
        } else {
          _tmpJaUserNamesStr = _cursor.getString(_cursorIndexOfJaUserNamesStr);
        }
        final String _tmpActiveCallId;
        if (_cursor.isNull(_cursorIndexOfActiveCallId)) {
          _tmpActiveCallId = null;
        } else {
          _tmpActiveCallId = _cursor.getString(_cursorIndexOfActiveCallId);
        }
        final boolean _tmpIsContentDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsContentDeleted);
        _tmpIsContentDeleted = _tmp != 0;
        // The constructor's argument order differs from the column order: isContentDeleted comes
        // right after contentSequenceId and before timeStamp, so any change to the MessageThread
        // constructor signature has to be mirrored here.
        final MessageThread _item = new MessageThread(_tmpThreadId,_tmpThreadName,_tmpThreadImage,_tmpContent,_tmpContentType,_tmpContentSequenceId,_tmpIsContentDeleted,_tmpTimeStamp,_tmpUnreadCount,_tmpThreadType,_tmpJaUserNamesStr,_tmpActiveCallId);
        // muted and canPostMessage are not constructor parameters, so they are applied with
        // setters after the object is built.
        final boolean _tmpMuted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMuted);
        _tmpMuted = _tmp_1 != 0;
        _item.setMuted(_tmpMuted);
        final boolean _tmpCanPostMessage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanPostMessage);
        _tmpCanPostMessage = _tmp_2 != 0;
        _item.setCanPostMessage(_tmpCanPostMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one thread by id and maps only the first matching row; it returns null when no row
  // matches, which includes a null threadId because threadId = NULL never matches.
  @Override
  public MessageThread getMessageThread(final String threadId) {
    final String _sql = "SELECT * FROM MessageThread WHERE threadId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (threadId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threadId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
      final int _cursorIndexOfThreadName = CursorUtil.getColumnIndexOrThrow(_cursor, "threadName");
      final int _cursorIndexOfThreadImage = CursorUtil.getColumnIndexOrThrow(_cursor, "threadImage");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfContentSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSequenceId");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
      final int _cursorIndexOfThreadType = CursorUtil.getColumnIndexOrThrow(_cursor, "threadType");
      final int _cursorIndexOfJaUserNamesStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jaUserNamesStr");
      final int _cursorIndexOfActiveCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeCallId");
      final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
      final int _cursorIndexOfCanPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "canPostMessage");
      final int _cursorIndexOfIsContentDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isContentDeleted");
      final MessageThread _result;
      if(_cursor.moveToFirst()) {
        final String _tmpThreadId;
        if (_cursor.isNull(_cursorIndexOfThreadId)) {
          _tmpThreadId = null;
        } else {
          _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
        }
        final String _tmpThreadName;
        if (_cursor.isNull(_cursorIndexOfThreadName)) {
          _tmpThreadName = null;
        } else {
          _tmpThreadName = _cursor.getString(_cursorIndexOfThreadName);
        }
        final String _tmpThreadImage;
        if (_cursor.isNull(_cursorIndexOfThreadImage)) {
          _tmpThreadImage = null;
        } else {
          _tmpThreadImage = _cursor.getString(_cursorIndexOfThreadImage);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final String _tmpContentType;
        if (_cursor.isNull(_cursorIndexOfContentType)) {
          _tmpContentType = null;
        } else {
          _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        }
        final long _tmpContentSequenceId;
        _tmpContentSequenceId = _cursor.getLong(_cursorIndexOfContentSequenceId);
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final int _tmpUnreadCount;
        _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        final String _tmpThreadType;
        if (_cursor.isNull(_cursorIndexOfThreadType)) {
          _tmpThreadType = null;
        } else {
          _tmpThreadType = _cursor.getString(_cursorIndexOfThreadType);
        }
        final String _tmpJaUserNamesStr;
        if (_cursor.isNull(_cursorIndexOfJaUserNamesStr)) {
          _tmpJaUserNamesStr = null;
        } else {
          _tmpJaUserNamesStr = _cursor.getString(_cursorIndexOfJaUserNamesStr);
        }
        final String _tmpActiveCallId;
        if (_cursor.isNull(_cursorIndexOfActiveCallId)) {
          _tmpActiveCallId = null;
        } else {
          _tmpActiveCallId = _cursor.getString(_cursorIndexOfActiveCallId);
        }
        final boolean _tmpIsContentDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsContentDeleted);
        _tmpIsContentDeleted = _tmp != 0;
        _result = new MessageThread(_tmpThreadId,_tmpThreadName,_tmpThreadImage,_tmpContent,_tmpContentType,_tmpContentSequenceId,_tmpIsContentDeleted,_tmpTimeStamp,_tmpUnreadCount,_tmpThreadType,_tmpJaUserNamesStr,_tmpActiveCallId);
        final boolean _tmpMuted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMuted);
        _tmpMuted = _tmp_1 != 0;
        _result.setMuted(_tmpMuted);
        final boolean _tmpCanPostMessage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanPostMessage);
        _tmpCanPostMessage = _tmp_2 != 0;
        _result.setCanPostMessage(_tmpCanPostMessage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns LiveData over all rows with no ORDER BY, so list order is whatever SQLite returns,
  // unlike the timeStamp-ordered loadAllMessageThreadList.
  @Override
  public LiveData<List<MessageThread>> loadAllUsersLiveData() {
    final String _sql = "SELECT * FROM MessageThread";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's invalidation tracker runs the Callable again whenever it reports the MessageThread
    // table changed while the LiveData is observed; the false argument means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"MessageThread"}, false, new Callable<List<MessageThread>>() {
      @Override
      @SuppressWarnings("unchecked")
      public List<MessageThread> call() throws Exception {
        // Uses the same by-name row mapping as loadAllMessageThreadList; the cursor is closed
        // after each run, but the query object is kept because every rerun reuses it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "threadId");
          final int _cursorIndexOfThreadName = CursorUtil.getColumnIndexOrThrow(_cursor, "threadName");
          final int _cursorIndexOfThreadImage = CursorUtil.getColumnIndexOrThrow(_cursor, "threadImage");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfContentSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSequenceId");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfThreadType = CursorUtil.getColumnIndexOrThrow(_cursor, "threadType");
          final int _cursorIndexOfJaUserNamesStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jaUserNamesStr");
          final int _cursorIndexOfActiveCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeCallId");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfCanPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "canPostMessage");
          final int _cursorIndexOfIsContentDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isContentDeleted");
          final List<MessageThread> _result = new ArrayList<MessageThread>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            final String _tmpThreadName;
            if (_cursor.isNull(_cursorIndexOfThreadName)) {
              _tmpThreadName = null;
            } else {
              _tmpThreadName = _cursor.getString(_cursorIndexOfThreadName);
            }
            final String _tmpThreadImage;
            if (_cursor.isNull(_cursorIndexOfThreadImage)) {
              _tmpThreadImage = null;
            } else {
              _tmpThreadImage = _cursor.getString(_cursorIndexOfThreadImage);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final long _tmpContentSequenceId;
            _tmpContentSequenceId = _cursor.getLong(_cursorIndexOfContentSequenceId);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpThreadType;
            if (_cursor.isNull(_cursorIndexOfThreadType)) {
              _tmpThreadType = null;
            } else {
              _tmpThreadType = _cursor.getString(_cursorIndexOfThreadType);
            }
            final String _tmpJaUserNamesStr;
            if (_cursor.isNull(_cursorIndexOfJaUserNamesStr)) {
              _tmpJaUserNamesStr = null;
            } else {
              _tmpJaUserNamesStr = _cursor.getString(_cursorIndexOfJaUserNamesStr);
            }
            final String _tmpActiveCallId;
            if (_cursor.isNull(_cursorIndexOfActiveCallId)) {
              _tmpActiveCallId = null;
            } else {
              _tmpActiveCallId = _cursor.getString(_cursorIndexOfActiveCallId);
            }
            final boolean _tmpIsContentDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsContentDeleted);
            _tmpIsContentDeleted = _tmp != 0;
            final MessageThread _item = new MessageThread(_tmpThreadId,_tmpThreadName,_tmpThreadImage,_tmpContent,_tmpContentType,_tmpContentSequenceId,_tmpIsContentDeleted,_tmpTimeStamp,_tmpUnreadCount,_tmpThreadType,_tmpJaUserNamesStr,_tmpActiveCallId);
            final boolean _tmpMuted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_1 != 0;
            _item.setMuted(_tmpMuted);
            final boolean _tmpCanPostMessage;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCanPostMessage);
            _tmpCanPostMessage = _tmp_2 != 0;
            _item.setCanPostMessage(_tmpCanPostMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The RoomSQLiteQuery is released only when this Callable is finalized, since it must
      // outlive every rerun of call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports no type converters, because booleans are mapped to 0 or 1 by hand and every other
  // column is a String or a number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
