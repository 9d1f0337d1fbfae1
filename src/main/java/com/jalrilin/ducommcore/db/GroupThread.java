/*
 * Room entity for the GroupThread table, one row per thread keyed by threadId. Each row holds the
 * group's name, image, active call id, last message content with its type, sequence id and deleted
 * flag, timestamp, unread count and a member-name string. The isLoading flag is marked @Ignore, so
 * it lives only in memory and is never stored; the second constructor builds an object that
 * carries only that flag. Getters and setters read and write the public fields directly.
 */
package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "GroupThread")
public class GroupThread {

    @PrimaryKey
    @NonNull
    public String threadId;
    public String threadName;
    public String threadImage;
    /**
     * Not set by the full constructor, so it starts as null there; GroupThreadDao's two-argument
     * updateUnread clears it to null.
     */
    public String activeCallId;
    public String content;
    public String contentType;
    public long contentSequenceId;
    public boolean isContentDeleted;

    public long timeStamp;
    public int unreadCount;

    public String jaUserNameStr;

    //////////// not need to insert in db ////////////

    @Ignore
    public boolean isLoading;


    /**
     * Leaves activeCallId unset and always sets isLoading to false.
     */
    public GroupThread(@NonNull String threadId, String threadName, String threadImage,String content,String contentType,long contentSequenceId,boolean isContentDeleted, long timeStamp, int unreadCount, String jaUserNameStr) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.threadImage = threadImage;
        this.content = content;
        this.contentType = contentType;
        this.timeStamp = timeStamp;
        this.unreadCount = unreadCount;
        this.jaUserNameStr = jaUserNameStr;
        this.isContentDeleted = isContentDeleted;
        this.contentSequenceId = contentSequenceId;
        this.isLoading = false;
    }

    public GroupThread(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Writes the content field; there is no separate message field.
     */
    public void setMessage(String message) {
        this.content = message;
    }

    public void setTimeStamp(long date) {
        this.timeStamp = date;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setJaUserNameStr(String jaUserNameStr) {
        this.jaUserNameStr = jaUserNameStr;
    }

    public String getJaUserNameStr() {

        return jaUserNameStr;
    }

    public String getThreadImage() {
        return threadImage;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentSequenceId() {
        return contentSequenceId;
    }

    public void setContentSequenceId(long contentSequenceId) {
        this.contentSequenceId = contentSequenceId;
    }

    public boolean getIsContentDeleted() {
        return isContentDeleted;
    }

    public void setIsContentDeleted(boolean contentDeleted) {
        isContentDeleted = contentDeleted;
    }

    public long getTimeStamp() {
        return timeStamp;
    }



    /**
     * Returns the same field as getUnreadCount.
     */
    public int getUnread() {
        return unreadCount;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean getIsLoading() {
        return isLoading;
    }
}
