package com.jalrilin.ducommcore.helpers

import android.content.Context
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.CallHistory
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * This class help to parse missed calls
 * and call history data.
 */
object MissedCallHistoryHelper {
    private val TAG = MissedCallHistoryHelper::class.java.simpleName

    /**
     * Parse missed call response and insert it in DB
     *
     * @param context
     * @param data   missed calls array in response
     * @param callBack
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseMissedCalls(context: Context, data: JSONArray, callBack: GenericCallbacks?) {
        // Every entry is parsed before anything is written, so one malformed entry throws
        // JSONException and none of the batch is stored.
        val missedCallHistories = ArrayList<CallHistory>()
        for (i in 0 until data.length()) {
            val joMissedCall = data[i] as JSONObject
            missedCallHistories.add(parseCallAsCallHistory(context, joMissedCall))
        }
        val dbMgr = DatabaseManager.getInstance(context)
        val missedCallTime = P.getLastMissedCallTime(context)
        // Inserts run on a new non-daemon thread, so callBack is invoked on that thread, not the
        // caller's. Priority -1 keeps the default priority.
        thread(start = true, isDaemon = false, contextClassLoader = null, name = null, priority = -1) {
            // Read before any insert. On a first fill the table was empty, so the result is
            // reported as "first run" rather than as a count of new calls.
            val wasTableEmpty = dbMgr.isEmptyCallHistoryTable
            var newCallCount = 0
            for (ch in missedCallHistories) {
                //find if a new call is there
                if (ch.time > missedCallTime) {
                    newCallCount++
                    //add new call history into DB
                    dbMgr.addCallHistory(ch)
                }
            }
            // onSuccess fires only when at least one call is newer than the stored time and the
            // table already had rows. Zero new calls also goes to onError.
            if (newCallCount > 0 && !wasTableEmpty) {
                //report the number of new missed calls
                callBack?.onSuccess(newCallCount)
            } else {
                callBack?.onError("first run")
            }
            //save last missed call time
            if (missedCallHistories.size>0)
                // The first entry's time is stored, not the largest, so this relies on the
                // response being newest-first. An empty response leaves the stored time unchanged.
                P.setLastMissedCallTime(context, missedCallHistories[0].time)
        }
    }

    /**
     * Parse call history array and insert it in DB
     *
     * @param context
     * @param data   calls array in response
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseCallHistories(context: Context, data: JSONArray) {
        val callHistories = ArrayList<CallHistory>()
        for (i in 0 until data.length()) {
            val joMissedCall = data[i] as JSONObject
            callHistories.add(parseCallAsCallHistory(context, joMissedCall))
        }
        val dbMgr = DatabaseManager.getInstance(context)
        thread(start = true, isDaemon = false, contextClassLoader = null, name = null, priority = -1) {
            for (ch in callHistories) {
                //add new call history into DB
                dbMgr.addCallHistory(ch)
            }
        }
    }

    /**
     * Parse CallHistory from JsonObject
     *
     * @param context Contextcontext
     * @param obj  call json
     * @return parsed call
     */
    fun parseCallAsCallHistory(context: Context, obj: JSONObject): CallHistory {
        val callId = U.getStringJ(obj, "call_id")
        val callerId = U.getStringJ(obj, "callerid")
        val phoneJid: String?
        var phoneOiiId = ""
        // callerid must contain a space. The part before the first space becomes phoneJid; with no
        // space, indexOf gives -1 and substring throws.
        phoneJid = callerId?.substring(0, callerId.indexOf(" "))

        //calculate call time
        val callTimeStr = U.getStringJ(obj, "callstart")
        val callTime = U.parseDate(callTimeStr)
        // Adds 21,755,000 ms (21,600,000 + 120,000 + 35,000). If callstart does not parse, the
        // time is just 21,755,000.
        val callTimeInMilSec = (callTime?.time ?: 0L) + (60 * 60 * 1000 * 6) + (2 * 60 * 1000) + (35 * 1000)//shift by +6h +2min +35sec
        // billseconds must be a numeric string, or toLong throws NumberFormatException.
        val billSeconds = U.getStringJ(obj, "billseconds").toLong()
        val disposition = U.getStringJ(obj, "disposition")
        // Checked in this order, so a disposition containing several markers maps to the first
        // match.
        val callStatus = when {
            disposition.contains("ORIGINATOR_CANCEL") -> "missedCall_caller_cancel"
            disposition.contains("USER_NOT_REGISTERED") -> "missedCall_user_not_registered"
            disposition.contains("USER_BUSY") -> "missedCall_user_busy"
            else -> "missedCall"
        }
        val callSubType = "missedCall"
        val phoneJidArray = JSONArray()
        phoneJidArray.put(phoneJid)
        //Create call entity
        val ch = CallHistory("null", "null",
                phoneJid, phoneOiiId, "sipAudio", callSubType, false,
                callStatus, callTimeInMilSec, billSeconds, 0L, phoneJidArray.toString(), true)
        ch.callId = callId //set call id from JSONObject

        //print time info for Callhistory time analysis
        Lg.d(TAG, "missed call time millis callId ${ch.callId}")
        Lg.d(TAG, "time ${U.formatDate(Date(callTimeInMilSec))}")
        Lg.d(TAG, "missed call time millis ${U.getStringJ(obj, "callstart_millis")}")
        val callTimeMillis = U.parseDate(U.getStringJ(obj, "callstart"))?.time ?: 0L
        Lg.d(TAG, "missed call time millis format ${U.formatDate(Date(callTimeMillis))}")
        Lg.d(TAG, "missed call time username $phoneJid+")
        return ch
    }

    /**
     * Fetch Sip Missed Calls from server
     * @param after Receive missed calls after this time
     * @param before Receive missed calls before this time
     * @param limit limit maximum entries received
     * @param callBack monitor response
     */
    @JvmStatic
    fun fetchSipMissedCalls(context: Context, after: Calendar? = null, before: Calendar? = null,
                            limit: Int? = null, callBack: GenericCallbacks?) {
        Lg.d(TAG, "FETCH_SIP_MISSED_CALLS:  calling api , username: ${P.getUserName(context)}")

        // When `after` is null, the lower bound is the last missed-call fetch time minus 3min.
        val afterCalInst = after ?: Calendar.getInstance().apply {
            //calculate after cal time set it to lastFetchedMissedCallTime - 3min
            timeInMillis = P.getLastMissedCallsFetchTime(context) - (3 * 60 * 1000)
        }
        Lg.d(TAG, "afterCal ${U.formatDate(Date(afterCalInst.timeInMillis))}")
        // The API takes epoch seconds. For example, 1,000,000,000,000 ms becomes 1,000,000,000.
        val afterTime = afterCalInst.timeInMillis / 1000
        val beforeTime = before?.timeInMillis?.div(1000) ?: Calendar.getInstance().timeInMillis / 1000

        Rester.execute(context, Rester.API.FETCH_SIP_MISSED_CALLS, arrayOf(P.getUserName(context),
                afterTime, beforeTime, limit ?: 100
        ), Rester.ResterPack(context, { status, response, headers ->
            if (status == 200) {
                // The fetch time is saved only on status 200, and before parsing.
                val calendar = Calendar.getInstance()
                P.setLastMissedCallsFetchTime(context, calendar.timeInMillis)
                try {
                    Lg.d(TAG, "FETCH_SIP_MISSED_CALLS:  Status: $status \nResponse: $response")
                    val joData = U.getJSONObjectJ(response, "data")
                    val callList = U.getJSONArrayJ(joData, "data")
                    parseMissedCalls(context, callList, callBack)
                } catch (e: JSONException) {
                    Lg.e(TAG, "FETCH_SIP_MISSED_CALLS: Status: $status JSON Exception")
                    callBack?.onError("")
                }
            } else {
                Lg.d(TAG, "Error $status")
                callBack?.onError("")
            }
        }, null, true, C.SERVER_URL))
    }

    /**
     * Fetch Sip call history from server
     */
    @JvmStatic
    fun fetchSipCallHistory(context: Context, before: Calendar? = null, limit: Int? = null, callBack: GenericCallbacks?) {
        Lg.d(TAG, "FETCH_SIP_CALL_HISTORY:  calling api , username: ${P.getUserName(context)}")

        // The time in `before` is replaced by the last missed-call fetch time minus 180,000 ms. No
        // upper bound is sent to this API.
        val calInst = before ?: Calendar.getInstance()
        //calculate the "before" time: set it to lastFetchedMissedCallTime - 3min
        calInst.timeInMillis = P.getLastMissedCallsFetchTime(context) - (3 * 60 * 1000)
        Lg.d(TAG, "afterCal ${U.formatDate(Date(calInst.timeInMillis))}")
        val beforeTime = calInst.timeInMillis / 1000

        Rester.execute(context, Rester.API.FETCH_SIP_CALL_HISTORY, arrayOf(P.getUserName(context),
                beforeTime, limit ?: 100
        ), Rester.ResterPack(context, { status, response, headers ->
            if (status == 200) {
                try {
                    Lg.d(TAG, "FETCH_SIP_MISSED_CALLS:  Status: $status \nResponse: $response")
                    val joData = U.getJSONObjectJ(response, "data")
                    val callList = U.getJSONArrayJ(joData, "data")
                    parseCallHistories(context, callList)
                    callBack?.onSuccess(callList.length())
                } catch (e: JSONException) {
                    Lg.e(TAG, "FETCH_SIP_MISSED_CALLS: Status: $status JSON Exception")
                    callBack?.onError("")
                }
            } else {
                Lg.d(TAG, "Error $status")
                callBack?.onError("")
            }
        }, null, true, C.SERVER_URL))
    }

}
