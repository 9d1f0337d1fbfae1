/*
 * Room DAO for NotificationDb rows. Inserts replace a row on key conflict. Deletes remove every
 * row, a row matched by ntfId, or a row matched by both threadId and ntfId.
 * loadAllPendingNotification returns a thread's rows whose status equals the given string.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NotificationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertNotification(NotificationDb notification);

    @Query("Delete from NotificationDb")
    void deleteAll();

    @Query("Delete from NotificationDb WHERE ntfId = :ntfId")
    void deleteNotification(String ntfId);

    @Query("Delete from NotificationDb WHERE threadId = :threadId AND ntfId = :ntfId")
    void deleteNotification(String threadId, String ntfId);

    @Query("SELECT * FROM NotificationDb WHERE threadId = :threadId AND status = :status")
    List<NotificationDb> loadAllPendingNotification(String threadId, String status);

}
