/*
 * Room DAO over User: insertUser replaces any row with the same phone and returns its row id; the
 * lookup gives an empty list for an unknown phone.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertUser(User user);

    @Query("SELECT * FROM User WHERE phone = :phone")
    List<User> getUserThreadId(String phone);

    @Query("DELETE FROM User")
    void deleteAll();
}
