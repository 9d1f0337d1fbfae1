/*
 * Room DAO over Seen: an insert for the same thread and username replaces the earlier mark, and a
 * thread's marks come back oldest time first.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SeenDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSeenUpdate(Seen seen);

    @Query("SELECT * FROM Seen WHERE threadId = :threadId ORDER BY time")
    List<Seen> getSeenByThreadId(String threadId);

    @Query("DELETE FROM Seen")
    void deleteAll();
}
