package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * The LiveData methods let callers observe results, while the List methods return a single
 * snapshot.
 */
public interface CallHistoryDao {

    public Long insertCallHistory(CallHistory call);

    public void deleteCallHistory(String phone);

    public List<CallHistory> getAllCallHistory();

    public LiveData<List<CallHistory>> loadAllCallHistory();

    public List<CallHistory> entriesWithCallId(String callId);

    public int updateRefWithCallId(String callId, String threadId);

    /**
     * Takes the new callId and status first, then the callId and status that pick the rows.
     */
    public void updateUnreadIsClear(String newCallId, String newStatus, String callId, String status);

    public int updateCallHistory(String callId, String status);

    public int updateCallHistoryTalkTime(String callId, long talkTime);

    public int updateCallHistoryTalkTimeAndData(String callId, long talkTime,long dataUsed);

    public List<CallHistory> getUserThreadId(String otherUserPhone);

    public List<CallHistory> getCallHistoryOfNumber(String otherUserPhone);

    public LiveData<List<CallHistory>> getCallHistory(String threadId);

    public void deleteAll();

    public void deleteCallHistoryByCallId(String callId);
}
