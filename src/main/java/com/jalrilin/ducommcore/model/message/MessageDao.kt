package com.jalrilin.ducommcore.model.message

interface MessageDao {
    fun insert(messageItem: MessageItem)

    fun deleteAll()

    /**
     * Takes a thread id, while deleteAll takes none and is unscoped.
     */
    fun getAll(threadId: Int): List<MessageItem>
}
