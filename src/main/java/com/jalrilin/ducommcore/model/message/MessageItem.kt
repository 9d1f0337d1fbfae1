package com.jalrilin.ducommcore.model.message

/**
 * Seen-by and delivered-to data stay as raw JSON strings, not parsed lists.
 */
data class MessageItem(
    val threadId: Int,
    var referenceId: String,
    val senderName: String,
    var senderPhotoUrl: String,
    var type: String,
    var content: String,
    var msgCreatedAt: String,
    var status: Int,
    var seenByJsonStr: String,
    var deliveredToJsonStr: String
)
