/*
 * Room entity for one chat message, identified by thread, timestamp and sender together. Room
 * builds rows through the 13-argument constructor. It fills the columns that constructor lacks,
 * namely the edit, delete and seen-cache fields, directly through the public fields. The shorter
 * @Ignore constructor delegates to it with a default seenBy and status. selected is an in-memory
 * flag that is not stored.
 */
package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * The composite key means two messages with the same thread, time and sender are one row, so a
 * REPLACE insert of the second overwrites the first.
 */
@Entity(primaryKeys = {"threadId", "time", "sender"})
public class ChatMessage {
    public String deletedAt;
    public String editedAt;
    // Both constructors assign progress and ack from their arguments, so these initial values are
    // always replaced.
    public int progress = -1;
    public boolean ack = true;
    public boolean deleted = false;
    public boolean edited = false;
    public String lastSeenBy;
    // A message built in code holds the string "null" here, not a null reference.
    public String lastSeenByCache = "null";
    // Not a column, because of @Ignore: it lives only on this object and is false on every row
    // loaded from the table.
    @Ignore
    private boolean selected = false;
    // Primary-key columns must be non-null for Room.
    @NonNull
    public String threadId;
    public long time;
    public String content;
    public String image;
    @NonNull
    public String sender;
    public String referenceId;
    public boolean delivered;
    public String seenBy;
    public long sequenceId;
    public String type;
    public int status;

    // Hidden from Room by @Ignore; delegates to the full constructor with seenBy "[]" and status
    // 4.
    @Ignore
    public ChatMessage(String threadId,
                       long time,
                       String sender,
                       String content,
                       long sequenceId,
                       String image,
                       int progress,
                       String type,
                       String reference,
                       boolean ack,
                       boolean delivered
    ) {
        this(threadId, time, sender, content, sequenceId, image, progress, type, reference, ack, delivered, "[]", 4);
    }

    // Room uses this constructor because each parameter name matches a column, including
    // referenceId.
    public ChatMessage(String threadId,
                       long time,
                       String sender,
                       String content,
                       long sequenceId,
                       String image,
                       int progress,
                       String type,
                       String referenceId,
                       boolean ack,
                       boolean delivered,
                       String seenBy,
                       int status
    ) {
        this.threadId = threadId;
        this.time = time;
        this.sender = sender;
        this.content = content;
        this.sequenceId = sequenceId;
        this.image = image;
        this.progress = progress;
        this.type = type;
        this.referenceId = referenceId;
        this.ack = ack;
        this.delivered = delivered;
        this.seenBy = seenBy;
        this.status = status;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    // Returns time; there is no separate timestamp field.
    public long getTimeStamp() {
        return time;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    // Sets type; no getter exists for it, so type is read only through the public field.
    public void setContentType(String type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String reference) {
        this.referenceId = reference;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean getIsSelected() {
        return this.selected;
    }

    public void setIsSelected(boolean check) {
        this.selected = check;
    }

    public void setIsEdited(boolean check) {
        this.edited = check;
    }

    public boolean getIsEdited() {
        return this.edited;
    }

    public void setEditedAt(String editedAt) {
        this.editedAt = editedAt;
    }

    public String getEditedAt() {
        return this.editedAt;
    }

    public void setIsDeleted(boolean check) {
        this.deleted = check;
    }

    public boolean getIsDeleted() {
        return this.deleted;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDeletedAt() {
        return this.deletedAt;
    }

    public void setLastSeenBy(String lastSeenBy) {
        this.lastSeenBy = lastSeenBy;
    }

    public String getLastSeenBy() {
        return this.lastSeenBy;
    }

    public void setLastSeenByCache(String lastSeenByCache) {
        this.lastSeenByCache = lastSeenByCache;
    }

    public String getLastSeenByCache() {
        return this.lastSeenByCache;
    }

    // Leaves out sequenceId, lastSeenBy, lastSeenByCache and deletedAt.
    @Override
    public String toString() {
        return "ChatMessage{" +
                "threadId='" + threadId + '\'' +
                ", content='" + content + '\'' +
                ", time=" + time +
                ", image='" + image + '\'' +
                ", progress=" + progress +
                ", sender='" + sender + '\'' +
                ", type='" + type + '\'' +
                ", referenceId='" + referenceId + '\'' +
                ", ack=" + ack +
                ", delivered=" + delivered +
                ", seenBy='" + seenBy + '\'' +
                ", status=" + status +
                ", deleted=" + deleted +
                ", edited=" + edited +
                ", editedAt=" + editedAt + '\'' +
                '}';
    }
}
