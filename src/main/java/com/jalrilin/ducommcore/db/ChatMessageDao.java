/*
 * Room DAO for chat messages: bulk and single inserts, per-thread or global reads ordered by time,
 * and updates or deletes keyed by thread and time.
 */
package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatMessageDao {

    /**
     * REPLACE overwrites a message with the same thread, time and sender; insertMessage below uses
     * IGNORE instead, returning -1 and keeping the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertSingleChatList(ChatMessage message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long[] insertChatList(List<ChatMessage> list);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Long insertMessage(ChatMessage message);

    @Query("SELECT * FROM ChatMessage WHERE threadId = :threadId ORDER BY time")
    List<ChatMessage> loadMessageValue(String threadId);

    @Query("SELECT * FROM ChatMessage WHERE threadId = :threadId ORDER BY time")
    LiveData<List<ChatMessage>> loadAllMessage(String threadId);

    @Query("SELECT * FROM ChatMessage ORDER BY time")
    LiveData<List<ChatMessage>> loadAllMessage();

    /**
     * Sets sequenceId, not status, on every message at that thread and time, whatever its sender.
     */
    @Query("UPDATE ChatMessage SET sequenceId = :sequenceId WHERE threadId = :threadId AND time = :time")
    void updateStatus(String threadId, long time, int sequenceId);

    @Query("UPDATE ChatMessage SET status = :status WHERE threadId = :threadId AND time = :time")
    void updateStatusToSeen(String threadId, long time, int status);

    /**
     * Compares time against the sequenceId argument and touches only rows whose sender equals
     * myNumber.
     */
    @Query("UPDATE ChatMessage SET delivered = :isDelivered WHERE threadId = :threadId AND sender = :myNumber AND time = :sequenceId")
    int updateDeliveryStatus(String threadId, String myNumber, long sequenceId, boolean isDelivered);

    @Query("DELETE FROM ChatMessage")
    void deleteAll();

    /**
     * Both bounds are inclusive: a cutoff of 500 removes a message at exactly 500, here and in
     * deleteNewMessageData.
     */
    @Query("DELETE FROM ChatMessage WHERE threadId = :threadId AND time <= :oldTime")
    int deleteOldMessageData(String threadId, long oldTime);

    @Query("DELETE FROM ChatMessage WHERE threadId = :threadId AND time >= :newTime")
    int deleteNewMessageData(String threadId, long newTime);

    /**
     * Matching all three key columns touches at most one row, so these methods return 0 or 1.
     */
    @Query("UPDATE ChatMessage SET content = :content, edited = :edited, editedAt = :editedAt WHERE threadId = :ref AND time = :time AND sender = :sender")
    int updateSingleMessage(String ref, long time, String sender, String content, boolean edited, String editedAt);

    @Query("UPDATE ChatMessage SET deletedAt = :deletedAt, deleted = :deleted, content = :content WHERE threadId = :ref AND time = :time AND sender = :sender")
    int softDeleteSingleMessage(String ref, long time, String sender, String deletedAt, boolean deleted, String content);

    @Query("DELETE FROM ChatMessage WHERE threadId = :ref AND time = :time AND sender = :sender")
    int deleteSingleMessage(String ref, long time, String sender);
}
