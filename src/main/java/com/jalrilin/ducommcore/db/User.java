package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Maps a one-to-one opponent's phone (username) to the thread id of that conversation.
 */
@Entity
public class User {
    @PrimaryKey
    @NonNull
    public String phone;
    public String threadId;
    public String name;
    public String image;

    public User(String phone, String threadId, String name, String image) {
        this.phone = phone;
        this.threadId = threadId;
        this.name = name;
        this.image = image;
    }
}
