package com.jalrilin.ducommcore.db;

/**
 * Blocked username row. An id of 0 lets the database assign one on insert.
 */
public class BlockedUsername {
    public int id;

    public String username;

    public BlockedUsername(String username) {
        this.username = username;
    }

    public String getBlockedUsername() {
        return this.username;
    }
}
