/*
 * Room entity for one notification line, with an id Room assigns and a creation time taken when
 * the object is made.
 */
package com.jalrilin.ducommcore.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One queued line of a shown chat notification. ntfId carries the thread id, status the
 * notification type; time is when the line was queued.
 */
@Entity
public class NotificationDb {
    /**
     * Left at 0 on insert so Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String ntfId;
    public String threadId;
    public int notificationId;
    public String message;
    @ColumnInfo(name = "status")
    public String notificationType;
    public String senderUsername;
    public String senderDisplayName;
    /**
     * Set when the object is constructed; rows read back take the stored value instead.
     */
    public long time = System.currentTimeMillis();

    /**
     * Also writes ntfId, so the two stay equal when set through this method. Writing the public
     * fields directly can make them differ.
     */
    public void setThreadId(String threadId) {
        this.threadId = threadId;
        this.ntfId = threadId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public long getTime() {
        return time;
    }
}
