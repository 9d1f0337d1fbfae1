/*
 * Room DAO for the GroupThread table: it inserts rows while skipping existing thread ids, loads
 * all rows as a list or as LiveData, resets unread counts, and deletes one group or all groups.
 */
package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GroupThreadDao {

    /**
     * IGNORE keeps the stored row when the threadId already exists and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    Long insertGroupThread(GroupThread groupThread);

    @Query("SELECT * FROM GroupThread")
    List<GroupThread> loadAllGroupThreads();

    @Query("SELECT * FROM GroupThread")
    LiveData<List<GroupThread>> loadGroupLiveData();

    @Query("DELETE FROM GroupThread")
    void deleteAll();

    @Query("Update GroupThread set unreadCount= 0  where threadId = :threadId")
    void updateUnread(String threadId);

    /**
     * Besides zeroing unread, this replaces the member-name string and clears activeCallId.
     */
    @Query("Update GroupThread set unreadCount= 0,jaUserNameStr= :ja_username,activeCallId = null where threadId = :threadId")
    void updateUnread(String threadId, String ja_username);

    @Query("DELETE FROM GroupThread where threadId = :threadId")
    void deleteGroup(String threadId);


}
