package com.jalrilin.ducommcore.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Blocked username row. An id of 0 lets the database assign one on insert.
 */
@Entity
public class BlockedUsername {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String username;

    public BlockedUsername(String username) {
        this.username = username;
    }

    public String getBlockedUsername() {
        return this.username;
    }
}
