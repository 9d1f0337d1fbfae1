/*
 * Room DAO for handled event keys: the lookup returns null for a key not stored yet, and inserting
 * a key already present is ignored, so the first row stays.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface UniqueNotificationDao {

    @Query("SELECT * FROM UniqueNotification WHERE notificationId = :notificationId LIMIT 1")
    UniqueNotification isSameNotificationId(String notificationId);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertNotification(UniqueNotification uniqueNotification);

    @Query("DELETE FROM UniqueNotification")
    void deleteAll();
}
