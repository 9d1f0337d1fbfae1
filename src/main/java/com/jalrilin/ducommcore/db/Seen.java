package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * The latest seen mark of one user in one thread: time is the seen message's time, seenAt the
 * server's text.
 */
@Entity(primaryKeys = {"threadId", "username"})
public class Seen {
    @NonNull
    public String threadId;
    @NonNull
    public String username;
    public long time;
    public String seenAt;

    public Seen(String threadId, String username, long time, String seenAt) {
        this.threadId = threadId;
        this.username = username;
        this.time = time;
        this.seenAt = seenAt;
    }
}
