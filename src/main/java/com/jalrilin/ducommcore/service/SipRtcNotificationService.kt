package com.jalrilin.ducommcore.service

/**
 * Foreground notification of a SIP call running in the background. Tapping it reopens the SIP call
 * screen with "fromNotification", as WebRtcNotificationService does for WebRTC calls.
 */
class SipRtcNotificationService : WebRtcNotificationService() {
    override val callScreen = "net.brivonor.dial.activity.SipRtcActivity"
    override val notificationId = 4
}
