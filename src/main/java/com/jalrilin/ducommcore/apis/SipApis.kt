/*
 * Requests the user's last call details through Rester and acts on them. trackLastCall passes the
 * "data" object of a 200 response to its callback. trackLastCallDetailsAndShowDialog then stores
 * the balance, posts a balance-update event, records the billed seconds as talk time through
 * updateTalkTime, and opens a summary dialog activity. updateTalkTime builds its body from the
 * object-wide inOrOutCallStatus, so that field decides how the call is labelled.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context
import android.content.Intent

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.helpers.CallHistoryDatabaseHelper
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object SipApis {
    var TAG = SipApis::class.java.simpleName
    /**
     * Selects the call_IO branch in updateTalkTime. "outgoing" and "sipIncoming" are the handled
     * values; any other value leaves call_IO and referenceId out.
     */
    private var inOrOutCallStatus = "outgoing"
    private var referenceIdForOutCall = "null"


    @JvmStatic
    fun trackLastCall(userName: String, context: Context, callback: GenericCallbacks) {
        Rester.execute(context, Rester.API.TRACK_LAST_CALL, arrayOf<Any>(userName), Rester.ResterPack(context, { status, response, headers ->
            if (status == 200) {
                val jsonObject = U.getJSONObjectJ(response, "data")
                Lg.d(TAG, "Last Call Details Data : $jsonObject")
                callback.onSuccess(jsonObject)
            } else
                callback.onError("")

        }, null, true, C.SERVER_URL))
    }

    @JvmStatic
    fun trackLastCallDetailsAndShowDialog(context: Context, callId: String, expiryDateFound: Boolean) {
        SipApis.trackLastCall(P.getUserName(context), context, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                // objects[0] is the "data" object that trackLastCall hands to onSuccess.
                val jsonObject = objects[0] as JSONObject
                val debit = U.roundBalanceToTwoFloatingPoints(U.getStringJ(jsonObject, "debit"))
                val bill = U.getStringJ(jsonObject, "billseconds")
                val balance = U.getStringJ(jsonObject, "balance")
                val formattedBalance = U.roundBalanceToTwoFloatingPoints(balance)
                // With expiryDateFound false this is empty, and the message ends after the
                // balance.
                val expiryDate = if (expiryDateFound) ", the account will expire after ${P.getExpiryDate(context)}" else ""

                // The balance is stored before the event is posted, so subscribers reacting to
                // BALANCE_UPDATE read the new value.
                P.setBalance(context, balance)
                EventBus.getDefault().post(SipEvent(C.SipEventType.BALANCE_UPDATE))

                // The billed seconds become the talk time; data used is always 0 from this path.
                SipApis.updateTalkTime(context, callId, U.parseLong(bill, 0), 0)

                val callDetailsMessage = "Your last call duration is ${U.getTalkTimeInString(U.parseLong(bill, 0))}, call cost is Tk $debit, balance is Tk $formattedBalance$expiryDate"
                Lg.d(TAG, "Last call found ")
                callDetailsActivityDialog(context, callDetailsMessage)
            }

            override fun onError(error: String) {
                Lg.d(TAG, "Last call not found ")
            }
        })
    }

    private fun callDetailsActivityDialog(context: Context, msg: String) {
        val intent = Intent()
        intent.action = "net.brivonor.dial.activity.CallDetailsDialogActivity.CALL_END"
        // The activity is found by action alone, and NEW_TASK is needed because the context may
        // not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("callDetails", msg)
        context.startActivity(intent)
        Lg.d(TAG, "Last call not found ")

    }


    /**
     * For callId "abc", 75 billed seconds and status "outgoing", the body is
     * {"callId":"abc","call_IO":"call_OUT","referenceId":"abc","talkTime":75,"dataUsed":0};
     * "sipIncoming" gives "call_IN" and no referenceId.
     */
    private fun updateTalkTime(context: Context, callId: String, talkTime: Long, dataUsed: Long) {
        val requestBody = JSONObject()
        try {
            requestBody.put("callId", callId)
            when (inOrOutCallStatus) {
                "outgoing" -> {
                    requestBody.put("call_IO", "call_OUT")
                    requestBody.put("referenceId", callId)
                }
                "sipIncoming" -> {
                    requestBody.put("call_IO", "call_IN")
                }
            }
            requestBody.put("talkTime", talkTime)
            requestBody.put("dataUsed", dataUsed)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        CallHistoryDatabaseHelper.AsyncTalkTimeUpdateInDatabase().execute(DatabaseManager.getInstance(context), requestBody)
    }

}
