/*
 * Read-only record of a username, a Long message time and a text last-seen value.
 */
package com.jalrilin.ducommcore.model

class LastSeenItem(
    val username: String,
    val lastSeenMsgTime: Long,
    val lastSeenAt: String
)
