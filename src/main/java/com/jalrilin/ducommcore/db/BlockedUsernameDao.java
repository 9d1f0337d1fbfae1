package com.jalrilin.ducommcore.db;

import java.util.List;

/**
 * The single insert skips a conflicting row, while the list insert overwrites conflicts.
 */
public interface BlockedUsernameDao {

    public long insertBlockedUsername(BlockedUsername contact);

    public void insertBlockedUsernameList(List<BlockedUsername> contactList);

    public void deleteBlockUsername(String username);

    /**
     * Returns the first matching row, or null when there is none.
     */
    public BlockedUsername isUsernameIsBlocked(String username);

    public List<BlockedUsername> getBlockedUsernameList();

    public void deleteAll();
}
