/*
 * Immutable pair of a call id and whether that call is video.
 */
package com.jalrilin.ducommcore.model

class ActiveCallItem(val callId: String, val isVideoCall: Boolean)
