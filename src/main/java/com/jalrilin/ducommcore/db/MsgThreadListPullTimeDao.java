/*
 * Room DAO for MsgThreadListPullTime rows. The insert replaces any existing row with the same
 * threadId, so writing again for a thread overwrites both times. Each getter reads one column for
 * one thread, and getThreadListMsgTime and getLatestMsgTime run the same query.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
interface MsgThreadListPullTimeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertMsgThreadPullTimeUpdate(MsgThreadListPullTime msgThreadListPullTime);

    @Query("Delete from MsgThreadListPullTime")
    void deleteAll();

    @Query("SELECT latestMsgTime FROM MsgThreadListPullTime WHERE threadId = :threadId")
    long getThreadListMsgTime(String threadId);

    @Query("SELECT oldestMsgTime FROM MsgThreadListPullTime WHERE threadId = :threadId")
    long getOldestMsgTime(String threadId);

    @Query("SELECT latestMsgTime FROM MsgThreadListPullTime WHERE threadId = :threadId")
    long getLatestMsgTime(String threadId);
}
