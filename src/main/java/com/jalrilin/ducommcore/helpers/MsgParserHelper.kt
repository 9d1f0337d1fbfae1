/*
 * Turns message-box payloads from the server into stored state and user alerts. A recharge message
 * copies balance, expiry and package fields into preferences, posts a balance-update event,
 * re-runs SIP registration, then opens a dialog and a notification. An NID message stores the
 * verification status, fetches SIP credentials or logs out depending on it, and rate-limits its
 * notification with a stored timestamp.
 */
package com.jalrilin.ducommcore.helpers

import android.content.Context
import android.content.Intent
import com.jalrilin.ducommcore.R
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.notification.NotificationHelper
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object MsgParserHelper {
    private val TAG = MsgParserHelper::class.java.simpleName

    /**
     * Parses data that received in `"msg": {"data"`  section in message box communication
     *
     * @param joMsgData
     * {
     * "message": "...",
     * "recharge": "100.00",
     * "balance": 100.00,
     * "old": 0,
     * "expiry": "...",
     * "package": {
     * "id": 1,
     * "name": "...",
     * "min_topup": 50,
     * "validity": 15,
     * "rpm": 1
     * }
     * }
     */
    @JvmStatic
    fun parseRechargeMsg(context: Context, joMsgData: JSONObject) {
        // The server's "message" value is overwritten below, so the dialog and notification text
        // are built only from the recharge and package fields.
        var message = U.getStringJ(joMsgData, "message")
        val rechargeAmt = U.getStringJ(joMsgData, "recharge")
        val currBalance = U.getStringJ(joMsgData, "balance")
        val oldBalance = U.getStringJ(joMsgData, "old")
        val expiryDate = U.getStringJ(joMsgData, "expiry")
        val joPackage = U.getJSONObjectJ(joMsgData, "package")
        val currPkgId = U.getIntJ(joPackage, "id")
        val currPkgName = U.getStringJ(joPackage, "name")
        val currMinimumTopUp = U.getStringJ(joPackage, "min_topup")
        val currPkgValidity = U.getIntJ(joPackage, "validity")
        val currPkgRpm = U.getStringJ(joPackage, "rpm")
        //update balance, expiryDate and packageId
        P.setBalance(context, currBalance)
        P.setExpiryDate(context, expiryDate)
        P.setCurrPkgId(context, currPkgId)
        P.setCurrMinimumTopUp(context, currMinimumTopUp)
        P.setCurrPkgName(context, currPkgName)
        P.setCurrPkgRpm(context, currPkgRpm)

        message = "Your Dial account has been recharged by Tk." + rechargeAmt + " under package " + currPkgName +
                ". Your current balance is Tk."+currBalance+" and the expiration date is " + expiryDate + ".";
        EventBus.getDefault().post(SipEvent(C.SipEventType.BALANCE_UPDATE))
        SipHelper.sipRegistration(context)
        Lg.d(TAG, "Msg: $message")
        // The dialog is found by its action string, not a class. NEW_TASK is needed because the
        // context need not be an Activity. REORDER_TO_FRONT brings an existing dialog forward
        // instead of stacking a new one.
        val intent = Intent()
        intent.action = "net.brivonor.dial.activity.DialogActivity.OPEN"
        intent.putExtra("dialogTitle", "Dial : Account Recharged")
        intent.putExtra("dialogMsg", message)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)

        //show notification that informs account recharged
        NotificationHelper.createRechargeNotification(context, "Dial", message)
    }

    @JvmStatic
    fun parseNidVerificationMsg(context: Context, joMsgData: JSONObject) {
        Lg.d(TAG, "Verification Msg got data: $joMsgData")
        val status = U.getStringJ(joMsgData, "status")
        // An empty or missing status returns early: the stored status and timestamp stay unchanged
        // and no SIP action runs.
        if (U.isEmpty(status)) {
            Lg.d(TAG, "Msg is empty")
            return
        }
        P.setNidVerificationStatus(context, status)
        val currTimeStamp = System.currentTimeMillis()
        val lastTimeStamp = P.getLastNidVerificationTimeStamp(context, 0L)
        // Any other status is still saved and can be notified, but it causes no SIP change.
        when (status) {
            "verified" -> SipHelper.getSipIdPassFromApi(
                context, "null",
                "null",
                "null"
            )
            "rejected" -> SipHelper.sipLogOut()
        }
        // abs keeps the gap positive if the stored stamp is ahead of now. Example: last 10:00:00,
        // now 10:00:45 gives 45000 ms, so no notification is shown.
        val timeInterval = Math.abs(currTimeStamp - lastTimeStamp)
        if (timeInterval > 60000) { //Check last notification in last one min
            Lg.d(TAG, "Show Nid Verification Notification")
            NotificationHelper.createNidVerificationNotification(
                context, "Dial",
                context.getString(R.string.your_nid_verified_str) + " " + status
            )
        } else {
            Lg.d(TAG, "Already get message with in 1 min")
        }
        // The stamp is refreshed even when the notification was skipped, so messages arriving
        // every 30 s keep suppressing it.
        P.setLastNidVerificationTimeStamp(context, currTimeStamp)
    }
}
