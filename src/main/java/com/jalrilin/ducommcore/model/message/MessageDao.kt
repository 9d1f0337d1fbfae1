/*
 * Room access to message_table: inserts replace any row with the same reference_id, deleteAll
 * empties the table, and getAll returns one thread's messages.
 */
package com.jalrilin.ducommcore.model.message

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messageItem: MessageItem)

    @Query("DELETE from message_table")
    fun deleteAll()

    @Query("SELECT * from message_table WHERE  thread_id = :threadId")
    fun getAll(threadId: Int): List<MessageItem>
}
