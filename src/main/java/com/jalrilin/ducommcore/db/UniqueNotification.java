package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A key of an event already handled; a second event with the same key is dropped.
 */
@Entity
public class UniqueNotification {
    @PrimaryKey
    @NonNull
    public String notificationId;

    public UniqueNotification(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationId() {
        return notificationId;
    }
}
