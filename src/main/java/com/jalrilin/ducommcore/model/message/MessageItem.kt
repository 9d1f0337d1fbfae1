/*
 * Room entity for one stored chat message, grouped by thread_id.
 */
package com.jalrilin.ducommcore.model.message

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key is reference_id, so a repeated insert through MessageDao replaces the stored copy;
 * seen-by and delivered-to lists are held as JSON array strings, one column each.
 */
@Entity(tableName = "message_table")
data class MessageItem(
    @ColumnInfo(name = "thread_id") val threadId: Int,
    @PrimaryKey @ColumnInfo(name = "reference_id") var referenceId: String,
    @ColumnInfo(name = "sender_name") val senderName: String,
    @ColumnInfo(name = "sender_photo_url") var senderPhotoUrl: String,
    var type: String,
    var content: String,
    @ColumnInfo(name = "msg_created_at") var msgCreatedAt: String,
    var status: Int,
    @ColumnInfo(name = "seen_by_json_arr_str") var seenByJsonStr: String,
    @ColumnInfo(name = "deli_to_json_arr_str") var deliveredToJsonStr: String
)
