/*
 * Room DAO for the MessageThread table: single and bulk inserts, targeted updates of type and
 * unread state, deletes and reads.
 */
package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MessageThreadDao {

    /**
     * Keeps any existing row with the same threadId, in which case Room returns -1 instead of a
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Long insertMsgThreadList(MessageThread messageThread);

    /**
     * Replaces existing rows whole, so stored values such as unreadCount are overwritten by the
     * incoming objects.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMsgThreadList(List<MessageThread> messageThreadList);

    @Query("UPDATE MessageThread SET threadType = :threadType WHERE threadId = :threadId")
    void updateThreadType(String threadId, String threadType);

    @Query("UPDATE MessageThread SET unreadCount = 0 WHERE threadId = :threadId")
    void updateUnread(String threadId);

    /**
     * Adds to the stored count rather than setting it: 3 unread plus unreadMsgCount 2 gives 5. An
     * unknown threadId changes nothing.
     */
    @Query("UPDATE MessageThread SET content = :lastMsgContent, unreadCount = unreadCount + :unreadMsgCount , timeStamp = :timeStamp WHERE threadId = :threadId")
    void updateUnread(String threadId, int unreadMsgCount, String lastMsgContent, long timeStamp);

    @Query("DELETE from MessageThread WHERE threadId = :mThreadId")
    void deleteThread(String mThreadId);

    @Query("DELETE from MessageThread")
    void deleteAll();

    /**
     * Newest thread first.
     */
    @Query("SELECT * FROM MessageThread ORDER BY timeStamp DESC")
    List<MessageThread> loadAllMessageThreadList();

    @Query("SELECT * FROM MessageThread WHERE threadId = :threadId")
    MessageThread getMessageThread(String threadId);

    /**
     * Unsorted, unlike loadAllMessageThreadList; the LiveData emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM MessageThread")
    LiveData<List<MessageThread>> loadAllUsersLiveData();
}
