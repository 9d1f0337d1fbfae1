/*
 * Stores and reads chat message rows in the Room table message_table: one row is written with
 * insert-or-replace, the whole table can be cleared, and all rows for one thread id can be loaded
 * as MessageItem objects. Both write paths run inside a transaction on the shared RoomDatabase.
 * setTransactionSuccessful is reached only after the statement runs, so an exception makes
 * endTransaction roll back. The insertion adapter and the delete statement are built once in the
 * constructor and reused. Each read acquires a pooled query and releases it together with its
 * cursor.
 */
package com.jalrilin.ducommcore.model.message;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
    private final RoomDatabase db;

    // Turns a MessageItem into one execution of the ten-placeholder insert built below; created
    // once and reused for every insert call.
    private final EntityInsertionAdapter<MessageItem> insertionAdapterOfMessageItem;

    // Holds the DELETE statement; every acquire must be paired with a release so the statement can
    // be handed out again.
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    public MessageDao_Impl(RoomDatabase _db) {
        this.db = _db;
        this.insertionAdapterOfMessageItem = new EntityInsertionAdapter<MessageItem>(_db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a row that conflicts with an existing one on a unique or
                // primary key replaces that row instead of aborting the insert.
                return "INSERT OR REPLACE INTO `message_table` (`thread_id`,`reference_id`,`sender_name`,`sender_photo_url`,`type`,`content`,`msg_created_at`,`status`,`seen_by_json_arr_str`,`deli_to_json_arr_str`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageItem value) {
                // Placeholder positions follow the column list: 1 is thread_id through 10
                // deli_to_json_arr_str, so reordering either side shifts values into the wrong
                // columns.
                stmt.bindLong(1, value.getThreadId());
                // Each string field is checked for null and bound as SQL NULL, so a MessageItem
                // with missing text fields still inserts.
                if (value.getReferenceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getReferenceId());
                }
                if (value.getSenderName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSenderName());
                }
                if (value.getSenderPhotoUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSenderPhotoUrl());
                }
                if (value.getType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getType());
                }
                if (value.getContent() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getContent());
                }
                if (value.getMsgCreatedAt() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMsgCreatedAt());
                }
                stmt.bindLong(8, value.getStatus());
                if (value.getSeenByJsonStr() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSeenByJsonStr());
                }
                if (value.getDeliveredToJsonStr() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getDeliveredToJsonStr());
                }
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE from message_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(final MessageItem message) {
        // Fails fast if called from inside a coroutine-based Room transaction, where this blocking
        // call must not run.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertionAdapterOfMessageItem.insert(message);
            // Reached only if the insert did not throw; without it endTransaction rolls the insert
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in the finally block after endTransaction,
        // so the statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        db.beginTransaction();
        try {
            // Removes every row of every thread; the returned count of deleted rows is ignored.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<MessageItem> getAll(int threadId) {
        final String _sql = "SELECT * from message_table WHERE  thread_id = ?";
        // Pooled query with one argument slot, filled with the thread id below and released in the
        // finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, threadId);
        db.assertNotSuspendingTransaction();
        // The cursor is used as returned, not copied, so it must stay open until every row is read
        // and is closed only in finally.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // instead of reading the wrong field.
            final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
            final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
            final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
            final int _cursorIndexOfSenderPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_photo_url");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfMsgCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_created_at");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfSeenByJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_by_json_arr_str");
            final int _cursorIndexOfDeliveredToJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "deli_to_json_arr_str");
            // Sized to the row count; a thread with no rows yields an empty list, not null.
            final List<MessageItem> _result = new ArrayList<MessageItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MessageItem _item;
                final int _tmpThreadId;
                _tmpThreadId = _cursor.getInt(_cursorIndexOfThreadId);
                final String _tmpReferenceId;
                // Nullable text columns are tested with isNull first so SQL NULL comes back as
                // Java null rather than a read of that column.
                if (_cursor.isNull(_cursorIndexOfReferenceId)) {
                    _tmpReferenceId = null;
                } else {
                    _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
                }
                final String _tmpSenderName;
                if (_cursor.isNull(_cursorIndexOfSenderName)) {
                    _tmpSenderName = null;
                } else {
                    _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
                }
                final String _tmpSenderPhotoUrl;
                if (_cursor.isNull(_cursorIndexOfSenderPhotoUrl)) {
                    _tmpSenderPhotoUrl = null;
                } else {
                    _tmpSenderPhotoUrl = _cursor.getString(_cursorIndexOfSenderPhotoUrl);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final String _tmpContent;
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _tmpContent = null;
                } else {
                    _tmpContent = _cursor.getString(_cursorIndexOfContent);
                }
                final String _tmpMsgCreatedAt;
                if (_cursor.isNull(_cursorIndexOfMsgCreatedAt)) {
                    _tmpMsgCreatedAt = null;
                } else {
                    _tmpMsgCreatedAt = _cursor.getString(_cursorIndexOfMsgCreatedAt);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final String _tmpSeenByJsonStr;
                if (_cursor.isNull(_cursorIndexOfSeenByJsonStr)) {
                    _tmpSeenByJsonStr = null;
                } else {
                    _tmpSeenByJsonStr = _cursor.getString(_cursorIndexOfSeenByJsonStr);
                }
                final String _tmpDeliveredToJsonStr;
                if (_cursor.isNull(_cursorIndexOfDeliveredToJsonStr)) {
                    _tmpDeliveredToJsonStr = null;
                } else {
                    _tmpDeliveredToJsonStr = _cursor.getString(_cursorIndexOfDeliveredToJsonStr);
                }
                // Argument order matches the insert's column order, so a row that is written and
                // read back yields the same field values.
                _item = new MessageItem(_tmpThreadId,_tmpReferenceId,_tmpSenderName,_tmpSenderPhotoUrl,_tmpType,_tmpContent,_tmpMsgCreatedAt,_tmpStatus,_tmpSeenByJsonStr,_tmpDeliveredToJsonStr);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Released only after the cursor is closed, returning the query to the pool.
            _statement.release();
        }
    }

    // Returns no converter classes; every column here maps to a plain int or String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
