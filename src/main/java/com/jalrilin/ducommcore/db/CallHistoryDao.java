/*
 * Room DAO for call-log rows: inserts, lookups by phone or callId, in-place updates of status,
 * talk time and data, and deletes.
 */
package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CallHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public Long insertCallHistory(CallHistory call);

    @Query("DELETE FROM CallHistory WHERE phone = :phone")
    public void deleteCallHistory(String phone);

    @Query("SELECT * FROM CallHistory")
    public List<CallHistory> getAllCallHistory();

    /**
     * Returns one row per (phone, threadId) pair, where time is the latest call and count is the
     * number of calls. SQLite fills the other bare columns from the row holding MAX(time). For
     * example, calls at 100, 300 and 200 for one pair give one row with time 300 and count 3. The
     * LiveData re-emits whenever the table changes.
     */
    @Query("SELECT id, callId, threadId, threadName, phone, threadImage, MAX(time) AS time, talkTime, status, threadType, callType, jaUsers, dataUsed, isVideoCall, COUNT(*) AS count FROM CallHistory GROUP BY phone, threadId ORDER BY time DESC")
    public LiveData<List<CallHistory>> loadAllCallHistory();

    @Query("SELECT * FROM CallHistory WHERE callId = :callId")
    public List<CallHistory> entriesWithCallId(String callId);

    /**
     * Rewrites callId from refId to the given value on every matching row and returns how many
     * rows changed.
     */
    @Query("UPDATE CallHistory SET callId = :callId WHERE callId = :refId")
    public int updateRefWithCallId(String callId, String refId);

    /**
     * Changes only rows matching both callId and status, setting both to new values in one
     * statement.
     */
    @Query("UPDATE CallHistory SET callId = :newCallId, status = :newStatus WHERE callId = :callId AND status = :status")
    public void updateUnreadIsClear(String newCallId, String newStatus, String callId, String status);

    @Query("UPDATE CallHistory SET status = :status WHERE callId = :callId")
    public int updateCallHistory(String callId, String status);

    @Query("UPDATE CallHistory SET talkTime = :talkTime WHERE callId = :callId")
    public int updateCallHistoryTalkTime(String callId, long talkTime);

    @Query("UPDATE CallHistory SET talkTime = :talkTime, dataUsed = :dataUsed WHERE callId = :callId")
    public int updateCallHistoryTalkTimeAndData(String callId, long talkTime,long dataUsed);

    @Query("SELECT * FROM CallHistory WHERE phone = :otherUserPhone")
    public List<CallHistory> getUserThreadId(String otherUserPhone);

    @Query("SELECT * FROM CallHistory WHERE phone = :otherUserPhone ORDER BY time DESC")
    public List<CallHistory> getCallHistoryOfNumber(String otherUserPhone);

    @Query("SELECT * FROM CallHistory WHERE phone = :phone ORDER BY time DESC")
    public LiveData<List<CallHistory>> getCallHistory(String phone);

    @Query("DELETE FROM CallHistory")
    public void deleteAll();

    @Query("DELETE FROM CallHistory WHERE callId = :callId")
    public void deleteCallHistoryByCallId(String callId);
}
