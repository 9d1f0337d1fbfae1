/*
 * Runs call-history database writes off the main thread. Each nested AsyncTask expects execute
 * arguments in the order DatabaseManager, JSONObject, reads fields from the JSON through U and
 * calls one DatabaseManager method. The insert task adds a row for missed or outgoing calls. The
 * other tasks change an existing row by call id or reference id: they set talk time and data use,
 * mark the row received, or link its reference id to its call id. Each doInBackground returns
 * null, so no result reaches the caller.
 */
package com.jalrilin.ducommcore.helpers;

import android.os.AsyncTask;

import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;

import java.util.Date;

import org.json.JSONObject;

/**
 * This class is used for calling database functions of {@link DatabaseManager}
 */
public class CallHistoryDatabaseHelper {

    /**
     * Shared log tag for all nested tasks.
     */
    private static String TAG = CallHistoryDatabaseHelper.class.getSimpleName();

    /**
     * The type Async call history database insert.
     */
    public static class AsyncCallHistoryDatabaseInsert extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params must hold at least two elements of these types. Otherwise the casts or the
            // array index throw.
            DatabaseManager db = (DatabaseManager) params[0];
            JSONObject joData = (JSONObject) params[1];
            Lg.d(TAG, joData.toString());

            String status = U.getStringJ(joData, "status");
            String callType = U.getStringJ(joData, "callType");
            // Only "missedCall" and "outGoingCall" produce a row. Any other status returns without
            // writing.
            if (status.equals("missedCall")) {
                String callId = U.getStringJ(joData, "callId");
                String threadId = U.getStringJ(joData, "threadId");
                String threadType = U.getStringJ(joData, "threadType");
                String name = U.getStringJ(joData, "name");
                String username = U.getStringJ(joData, "username");
                String image = U.getStringJ(joData, "proPicLarge");
                String users = U.getStringJ(joData, "users_str");
                boolean isVideo = U.getBooleanJ(joData, "isVideoCall");

                Lg.d(TAG, "missed call time millis callid " + callId);
                Lg.d(TAG, "missed call time millis system " + System.currentTimeMillis());
                Lg.d(TAG, "missed call time millis system format " + U.formatDate(new
                        Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                Lg.d(TAG, "missed call time username " + username + "+");

                // Timestamped with the current time at insert. An empty username is stored as "",
                // and the image comes from proPicLarge.
                CallHistory callHistory = new CallHistory(name, image, !U.isEmpty(username) ?
                        username : "", threadId, threadType, callType, isVideo, status, System
                        .currentTimeMillis(), 0, 0, users);
                // The call id is not a constructor argument, so it is set before the row is added.
                callHistory.setCallId(callId);
                db.addCallHistory(callHistory);
            } else if (status.equals("outGoingCall")) {
                String callId = U.getStringJ(joData, "callId");
                String threadId = U.getStringJ(joData, "threadId");
                String threadType = U.getStringJ(joData, "threadType");
                String name = U.getStringJ(joData, "name");
                boolean isVideo = U.getBooleanJ(joData, "isVideoCall");
                String users = U.getStringJ(joData, "users_str");
                // Stays the literal string "null" when callType is neither sipCall nor webrtcCall.
                String username = "null";
                // SIP calls read "username", while WebRTC calls read "callee_username".
                if (callType.equals("sipCall")) {
                    username = U.getStringJ(joData, "username");
                } else if (callType.equals("webrtcCall")) {
                    username = U.getStringJ(joData, "callee_username");
                }
                // Outgoing rows store the image as the literal string "null".
                CallHistory callHistory = new CallHistory(name, "null", username, threadId,
                        threadType, callType, isVideo, status, System.currentTimeMillis(), 0, 0,
                        users);
                callHistory.setCallId(callId);
                db.addCallHistory(callHistory);
            }
            return null;
        }
    }

    /**
     * The type Async talk time update In Database.
     */
    public static class AsyncTalkTimeUpdateInDatabase extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            DatabaseManager db = (DatabaseManager) params[0];
            JSONObject jsonObject = (JSONObject) params[1];
            Lg.d(TAG, jsonObject.toString());

            String call_io = U.getStringJ(jsonObject, "call_IO");

            String primary_key;

            // Only "call_OUT" rows are keyed by referenceId. For example, call_IO "call_OUT" with
            // referenceId "r1" updates row "r1", and any other call_IO value uses callId.
            if (call_io.equals("call_OUT")) {
                primary_key = U.getStringJ(jsonObject, "referenceId");
            } else {
                primary_key = U.getStringJ(jsonObject, "callId");
            }

            long talkTime = U.getLongJ(jsonObject, "talkTime");
            long dataUsed = U.getLongJ(jsonObject, "dataUsed");
            Lg.d(TAG, "TalkTime: " + talkTime + " DataUsed: " + dataUsed);

            // Data use is written only when positive. With dataUsed 0, only talk time changes and
            // the stored data value is left as it was.
            if (dataUsed > 0) {
                db.updateCallHistoryTalkTimeAndData(primary_key, talkTime, dataUsed);
            } else {
                db.updateCallHistoryTalkTime(primary_key, talkTime);
            }

            return null;
        }
    }

    public static class AsyncCallReceivedUpdateDatabase extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            DatabaseManager db = (DatabaseManager) params[0];
            JSONObject jsonObject = (JSONObject) params[1];

            String callId = U.getStringJ(jsonObject, "callId");
            // Sets the status of the row with this call id to "receivedCall".
            db.updateCallHistoryStatus(callId, "receivedCall");
            return null;
        }
    }

    /**
     * Links a call's reference id with its call id in the database.
     */
    public static class AsyncUpdateRefIdWithCallIdInDb extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            DatabaseManager db = (DatabaseManager) params[0];
            JSONObject jsonObject = (JSONObject) params[1];

            String callId = U.getStringJ(jsonObject, "callId");
            String refId = U.getStringJ(jsonObject, "referenceId");
            // Reference id is passed first, then call id.
            db.updateRefIdWithCall(refId, callId);

            return null;
        }
    }

}
