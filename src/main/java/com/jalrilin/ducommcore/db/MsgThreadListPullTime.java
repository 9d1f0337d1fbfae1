/*
 * Room entity keyed by a non-null threadId that stores two long times per thread, latestMsgTime
 * and oldestMsgTime; the constructor sets all three fields, and the getters return the stored
 * times.
 */
package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class MsgThreadListPullTime {
    @PrimaryKey
    @NonNull
    public String threadId;
    public long latestMsgTime;
    public long oldestMsgTime;

    public MsgThreadListPullTime(@NonNull String threadId, long latestMsgTime, long oldestMsgTime) {
        this.threadId = threadId;
        this.latestMsgTime = latestMsgTime;
        this.oldestMsgTime = oldestMsgTime;
    }

    public long getLatestMsgTime() {
        return latestMsgTime;
    }

    public long getOldestMsgTime() {
        return oldestMsgTime;
    }
}
