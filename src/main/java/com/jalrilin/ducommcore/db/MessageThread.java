/*
 * Room entity with one row per chat thread. Each row holds the latest message content, its
 * sequence id and time, the unread count and per-thread flags. Room builds rows through the
 * constructor that is not @Ignore and fills muted and canPostMessage through their setters.
 * isLoading and jaUserDetails are @Ignore fields that live only on the object and are never
 * stored. The one-argument constructor builds an object carrying just isLoading.
 */
package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import org.json.JSONArray;

@Entity(tableName = "MessageThread")
public class MessageThread {

    /**
     * threadId is the primary key. Whether an insert with an existing id is dropped or replaces
     * the row depends on which DAO insert is used.
     */
    @PrimaryKey
    @NonNull
    public String threadId;
    public String threadName;
    public String threadImage;
    public String content;
    public String contentType;
    public long contentSequenceId;
    public long timeStamp;
    /**
     * Comes from the stored row, is raised by the DAO's four-argument updateUnread and is reset to
     * 0 by its one-argument form.
     */
    public int unreadCount;
    public String threadType;
    /**
     * These private fields are still columns; Room reaches them through the matching constructor
     * parameters or accessors.
     */
    private String jaUserNamesStr;
    /**
     * Has no setter, so it is set only through the constructor.
     */
    private String activeCallId;
    private boolean muted;
    private boolean canPostMessage;
    private boolean isContentDeleted;

    @Ignore
    private boolean isLoading;
    /**
     * Kept off the table, as Room cannot store a JSONArray without a type converter.
     */
    @Ignore
    private JSONArray jaUserDetails;

    public MessageThread(@NonNull String threadId, String threadName, String threadImage, String content, String contentType,
                         long contentSequenceId, boolean isContentDeleted, long timeStamp, int unreadCount, String threadType,
                         String jaUserNamesStr, String activeCallId) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.threadImage = threadImage;
        this.content = content;
        this.contentType = contentType;
        this.contentSequenceId = contentSequenceId;
        this.isContentDeleted = isContentDeleted;
        this.timeStamp = timeStamp;
        this.unreadCount = unreadCount;
        this.threadType = threadType;
        this.jaUserNamesStr = jaUserNamesStr;
        this.activeCallId = activeCallId;
    }

    /**
     * Builds an object with only isLoading set; every other field keeps its Java default, threadId
     * included.
     */
    @Ignore
    public MessageThread(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadImage() {
        return threadImage;
    }

    public void setThreadImage(String threadImage) {
        this.threadImage = threadImage;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getContentSequenceId() {
        return contentSequenceId;
    }

    public void setContentSequenceId(long contentSequenceId) {
        this.contentSequenceId = contentSequenceId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Returns the same value as getUnreadCount.
     */
    public int getUnread() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }

    public String getJaUserNamesStr() {
        return jaUserNamesStr;
    }

    public void setJaUserNamesStr(String jaUserNamesStr) {
        this.jaUserNamesStr = jaUserNamesStr;
    }

    public String getActiveCallId() {
        return activeCallId;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean getCanPostMessage() {
        return canPostMessage;
    }

    public void setCanPostMessage(boolean canPostMessage) {
        this.canPostMessage = canPostMessage;
    }

    public boolean getIsContentDeleted() {
        return isContentDeleted;
    }

    public void setIsContentDeleted(boolean isContentDeleted) {
        this.isContentDeleted = isContentDeleted;
    }

    public boolean getIsLoading() {
        return isLoading;
    }

    public JSONArray getJaUserDetails() {
        return jaUserDetails;
    }

    public void setJaUserDetails(JSONArray jaUserDetails) {
        this.jaUserDetails = jaUserDetails;
    }
}
