package com.jalrilin.ducommcore.db;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * loadAllMessage has two forms, one filtered by thread and one over every thread.
 */
public interface ChatMessageDao {

    long insertSingleChatList(ChatMessage message);

    Long[] insertChatList(List<ChatMessage> list);

    Long insertMessage(ChatMessage message);

    List<ChatMessage> loadMessageValue(String threadId);

    LiveData<List<ChatMessage>> loadAllMessage(String threadId);

    LiveData<List<ChatMessage>> loadAllMessage();

    void updateStatus(String threadId, long time, int sequenceId);

    void updateStatusToSeen(String threadId, long time, int status);

    int updateDeliveryStatus(String threadId, String myNumber, long sequenceId, boolean isDelivered);

    void deleteAll();

    int deleteOldMessageData(String threadId, long oldTime);

    int deleteNewMessageData(String threadId, long newTime);

    /**
     * The single-message update, soft delete and delete all take the same ref, time and sender
     * values.
     */
    int updateSingleMessage(String ref, long time, String sender, String content, boolean edited, String editedAt);

    int softDeleteSingleMessage(String ref, long time, String sender, String deletedAt, boolean deleted, String content);

    int deleteSingleMessage(String ref, long time, String sender);
}
