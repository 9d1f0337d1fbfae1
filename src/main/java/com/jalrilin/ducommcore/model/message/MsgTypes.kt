/*
 * String constants naming message types: content kinds, group changes, call events and deleted
 * messages.
 */
package com.jalrilin.ducommcore.model.message

object MsgTypes {
    const val TEXT = "text"
    const val STICKER = "sticker"
    const val IMAGE = "image"
    const val VIDEO = "video"
    const val AUDIO = "audio"
    const val VOICE = "voice"
    const val LOCATION = "location"
    const val FILE = "file"
    const val CONTACT = "contact"
    /**
     * The group values from here on are camelCase strings, unlike the lowercase content types
     * above.
     */
    const val GROUP_CREATE = "groupCreate"
    const val ADD_TO_GROUP = "addToGroup"
    const val REMOVE_FROM_GROUP = "removeFromGroup"
    const val LEAVE_GROUP = "leaveGroup"
    const val GROUP_RENAME = "groupRename"
    const val GROUP_PHOTO_UPDATE = "groupPhotoUpdate"

    // system messages type for calls
    const val CALL_JOIN = "joinCall"
    const val CALL_LEAVE = "leaveCall"
    const val CALL_END = "endCall"

    const val DELETED = "deleted"
}
