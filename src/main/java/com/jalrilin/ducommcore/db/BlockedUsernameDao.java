/*
 * Room DAO for blocked usernames: insert one or many, look up or delete by name, list all, or wipe
 * the table.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BlockedUsernameDao {

    /**
     * Conflicts can arise only on id, because username has no unique constraint, so inserting a
     * name that is already stored adds another row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public long insertBlockedUsername(BlockedUsername contact);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertBlockedUsernameList(List<BlockedUsername> contactList);

    @Query("DELETE FROM BlockedUsername WHERE username =:username")
    public void deleteBlockUsername(String username);

    /**
     * Returns null when no row has that username, otherwise the first matching row.
     */
    @Query("SELECT * FROM BlockedUserName WHERE username =:username")
    public BlockedUsername isUsernameIsBlocked(String username);

    @Query("SELECT * FROM BlockedUserName")
    public List<BlockedUsername> getBlockedUsernameList();

    @Query("DELETE from BlockedUsername")
    public void deleteAll();
}
