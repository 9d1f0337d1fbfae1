/*
 * Room DAO over OiiUserTemp: inserting a username already stored replaces its whole row, and the
 * single lookup returns null when no row has that username.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OiiUserTempDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOiiTempUser(OiiUserTemp oiiUserTemp);

    @Query("SELECT * FROM OiiUserTemp")
    List<OiiUserTemp> getAllOiiUserTemp();

    @Query("SELECT * FROM OiiUserTemp WHERE username = :username LIMIT 1")
    OiiUserTemp getOiiUserTemp(String username);

    @Query("DELETE FROM OiiUserTemp")
    void deleteAll();
}
