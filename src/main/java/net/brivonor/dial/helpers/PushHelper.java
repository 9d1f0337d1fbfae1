/*
 * Handles one push payload: a push whose timestamp was already recorded is dropped, and otherwise
 * the JSON body is routed by the type string to chat-message, incoming-call, registration,
 * recharge or ID-verification handling. Chat messages go first to MessageService, and only if that
 * throws does a local fallback parse sender and content, fetch thread details asynchronously,
 * store the message and raise a notification. For an incoming call the server is asked whether the
 * call is still active, and the answer decides between recording a missed call and handing the
 * call to the App. JSON errors on every path are printed and swallowed, so the caller never sees a
 * failure.
 */
package net.brivonor.dial.helpers;

import android.content.Context;

import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.UniqueNotification;
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent;
import com.jalrilin.ducommcore.helpers.MsgParserHelper;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.notification.NotificationHelper;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;

import kotlin.Unit;

import net.brivonor.dial.App;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    private static String TAG = PushHelper.class.getSimpleName();

    /**
     * The source argument is only logged, and dbm serves every database write except the
     * uniqueness check. Work for messages and calls may finish after this method returns, because
     * it runs in async callbacks.
     */
    public static void parsePushData(String timeStamp, String type, String msg, Context context, DatabaseManager dbm, String source) {
        // The timestamp is the deduplication key, so a repeat delivery with the same timestamp
        // returns before any parsing, whatever its source.
        boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(timeStamp));
        Lg.d(TAG, "Push get from : " + source);
        if (!isUnique) {
            Lg.d(TAG, "push Already Exist");
            return;
        }
        try {
            // If msg is not valid JSON, control jumps straight to the outer catch and nothing else
            // runs.
            JSONObject data = new JSONObject(msg);
            Lg.d(TAG, "Event from push: " + type);
            Lg.d(TAG, "Data from push: " + data.toString());
            if (type.equals("message")) {
                try {
                    // The block below runs only when MessageService throws, and it rebuilds the
                    // message from the raw payload.
                    MessageService.getInstance().receivedMessage(data);
                } catch (Exception ex) {
                    String sender = null, content = null;
                    // The message type decides where the sender and content come from. Text,
                    // groupCreate and sticker carry both at the top level, while group membership
                    // changes and endCall nest a JSON string inside content.
                    String msgType = U.getStringJ(data, "type");
                    switch (msgType) {
                        case "text":
                        case "groupCreate":
                        case "sticker":
                            sender = U.getStringJ(data, "sender");
                            content = U.getStringJ(data, "content");
                            break;
                        case "groupRename":
                        case "leaveGroup":
                        case "addToGroup":
                            // If content is absent or is not a JSON object, getString or the
                            // constructor throws a JSONException. That exception leaves this catch
                            // block and reaches the outer handler, so the push is dropped.
                            JSONObject ja = new JSONObject(data.getString("content"));
                            sender = U.getStringJ(ja, "user");
                            // The nested object is stored re-serialized as the message content,
                            // and its user field is taken as the sender.
                            content = ja.toString();
                            break;
                        case "endCall":
                            JSONObject jb = new JSONObject(data.getString("content"));
                            sender = U.getStringJ(jb, "caller");
                            content = jb.toString();
                            break;
                        case "recharge":
                            // Recharge messages are handed off and return before any thread
                            // lookup, storage or unread count.
                            MsgParserHelper.parseRechargeMsg(context, data);
                            return;
                        default:
                            Lg.e(TAG, msgType);
                            // Unknown types blank the sender and content so that the check below
                            // discards them.
                            sender = "";
                            content = "";
                            break;
                    }
                    // Both the sender and the content must be non-empty, or nothing is stored or
                    // notified.
                    if (U.isEmpty(sender) || U.isEmpty(content)) {
                        Lg.e(TAG, "Sender: " + sender + "Content: " + content);
                        return;
                    }
                    String threadId = U.getStringJ(data, "threadId");
                    long time = U.getLongJ(data, "time");
                    long sequenceId = U.getLongJ(data, "sequenceId");
                    // Muted defaults to false when the key is missing or holds JSON null.
                    boolean muted = false;
                    if (!data.isNull("muted")) {
                        muted = U.getBooleanJ(data, "muted");
                    }
                    // These are effectively final copies, which the anonymous callback needs in
                    // order to capture them.
                    String finalContent = content;
                    boolean finalMuted = muted;
                    String finalSender = sender;
                    // The details are fetched with true here, and the error handler retries with
                    // false only when a cached entry exists.
                    ThreadApis.getThreadDetails(context, threadId, true, new GenericCallbacks() {
                        @Override
                        public void onSuccess(Object... resp) {
                            // The callback returns its results by position: id, name, type, member
                            // list string and user detail array.
                            String threadId = (String) resp[0];
                            String threadName = (String) resp[1];
                            String threadType = (String) resp[2];
                            String justUsers = (String) resp[3];
                            JSONArray userDetails = (JSONArray) resp[4];

                            Lg.d(TAG, "JaUsers: " + justUsers + " userDetails: " + userDetails);
                            String senderUserName = U.getOpponentUserNameInOneToOneThread(context, finalSender, justUsers);

                            //OiiName
                            String oiiName = U.getOiiNameFromThreadDetails(senderUserName, userDetails);
                            //retrieving OiiName from db
                            if (U.isEmpty(oiiName))
                                oiiName = UserNameHelper.getDisplayNameDb(senderUserName, dbm);

                            ChatMessage chatMessage = new ChatMessage(threadId, time, finalSender, finalContent, sequenceId, "null", -1, msgType, null, false, false);
                            long checkRowId = dbm.insertChatMessage(chatMessage);

                            // An insert result of -1 is treated as a duplicate. Returning here
                            // keeps the unread count from being raised twice and stops a second
                            // notification.
                            if (checkRowId == -1) {
                                Lg.d(TAG, "Duplicate data ignore");
                                return;
                            }
                            // Each stored message raises the thread's unread count by one and
                            // updates the thread's latest content, type, sequence and time.
                            dbm.updateMessageThreadUnreadCount(threadId, threadType, "null", 1, finalContent, msgType, sequenceId, time, justUsers);

                            Lg.d(TAG, "ThreadName: " + threadName);
                            // A missing name arrives as the string "null", not a null reference.
                            // One-to-one threads then use the sender's display name, group threads
                            // build a name from their members, and other types keep "null".
                            if (threadName.equals("null")) {
                                if (threadType.equals("oneToOne")) {
                                    threadName = oiiName;
                                } else if (threadType.equals("group")) {
                                    threadName = UserNameHelper.makeGroupNameUserDb(justUsers, dbm);
                                }
                            }

                            // Muted messages are still stored and counted, but no notification is
                            // raised.
                            if (finalMuted) return;

                            NotificationHelper.create(context, dbm, threadId, threadType, threadName,
                                    senderUserName, oiiName, finalContent, msgType, time, "messageNotification", justUsers);

                        }

                        @Override
                        public void onError(String msg) {
                            // A failed lookup falls back to the cached details; without them the
                            // message is not stored.
                            Lg.d(TAG, msg);
                            // The retry passes this same callback, so a successful retry runs the
                            // same store-and-notify path as above.
                            if (CacheManager.getThreadDetailFromCache(threadId) != null) ThreadApis.getThreadDetails(context, threadId, false, this);
                            return;
                        }
                    });
                }

            } else if (type.equals("incomingCall")) {
                Lg.d(TAG + " Incoming", data.toString());
                // A missing caller, callId, callees, isVideoCall or thread field throws here, and
                // the push is dropped before the server is asked anything.
                JSONObject caller = data.getJSONObject("caller");
                String callId = data.getString("callId");
                JSONArray callee = data.getJSONArray("callees");
                boolean isVideoCall = data.getBoolean("isVideoCall");
                JSONObject thread = data.getJSONObject("thread");
                String threadId = thread.getString("threadId");
                String threadType = thread.getString("threadType");
                String threadName = thread.isNull("name") ? "null" : thread.getString("name");
                // Group calls get a fixed label. Other threads use their name, or the string
                // "null" when the name is absent or JSON null.
                String callThreadName = threadType.equals("group") ? "Dial Group" : threadName;
                try {
                    // Asking the server first means a push for a call that has already ended is
                    // recorded as missed rather than shown as incoming.
                    Rester.execute(
                            context,
                            Rester.API.IS_CALL_ACTIVE,
                            new Object[]{callId},
                            new Rester.ResterPack(context, (statusCode, response, headers) -> {
                                // A non-200 status is only logged, so neither a call history entry
                                // nor an incoming call results.
                                if (statusCode == 200) {
                                    try {
                                        Lg.d(TAG, "Response: is Call Active" + response);
                                        JSONObject res = response.getJSONObject("data");

                                        boolean isActive = res.getBoolean("active");
                                        if (!isActive) {
                                            try {
                                                String callerName = caller.getString("name");
                                                String callerUserName = caller.getString("username");
                                                // The participant list puts the caller first, then
                                                // each callee's username. A callee entry that fails
                                                // to parse is skipped on its own without dropping
                                                // the others.
                                                JSONArray participants = new JSONArray();
                                                participants.put(callerUserName);
                                                for (int i = 0; i < callee.length(); i++) {
                                                    try {
                                                        JSONObject j = (JSONObject) callee.get(i);
                                                        String username = j.getString("username");
                                                        participants.put(username);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // The missed call is stamped with the time the
                                                // server answered, not the time carried in the push.
                                                CallHistory ch = new CallHistory(callerName, "null",
                                                        callerUserName, threadId, threadType, "webrtcCall",
                                                        isVideoCall, "missedCall", System.currentTimeMillis(), 0L, 0L, participants.toString());
                                                ch.setCallId(callId);
                                                dbm.addCallHistory(ch);
                                                String senderUserName = caller.getString("username");
                                                String callerOiiName = UserNameHelper.getDisplayNameDb(senderUserName, dbm);
                                                String notificationThreadName = callThreadName;
                                                // Only a one-to-one call with no thread name takes
                                                // the caller's display name for the notification
                                                // title.
                                                if (notificationThreadName.equals("null")) {
                                                    if (threadType.equals("oneToOne")) {
                                                        notificationThreadName = callerOiiName;
                                                    } else if (threadType.equals("group")) {
                                                        notificationThreadName = "group";
                                                    }
                                                }
                                                NotificationHelper.create(context, dbm, threadId, threadType, notificationThreadName,
                                                        senderUserName, callerOiiName, "You missed a call", "endCall", System.currentTimeMillis(), "messageNotification", participants.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // An active call is passed on with the full original
                                            // payload, not the fields extracted above.
                                            App.getInstance().incomingCall(data);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Lg.d(TAG, "isCallActive: " + statusCode);
                                }
                                // The lambda must return Unit to satisfy the Kotlin function type.
                                // The failure lambda returns null, so request failures are
                                // ignored.
                                return Unit.INSTANCE;
                            }, failure -> null, true, C.SERVER_URL));
                } catch (Exception e) {
                    // Any exception raised while starting the request is printed, and the push is
                    // otherwise dropped.
                    e.printStackTrace();
                }


            } else if (type.equals("registered")) {
                String senderUserName = data.getString("username");
                Lg.d(TAG, "new Registered push: " + senderUserName + "\n data:" + data);
                // A registration push marks the username as registered in the database, then posts
                // an event asking navigation to refresh its user cache.
                dbm.updateRegisteredUsername(senderUserName);
                EventBus.getDefault().post(new NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_USER_CACHE,
                        "Registered User push get"));
                //OiiName
                String oiiName = UserNameHelper.getDisplayNameDb(senderUserName, dbm);

                // The notification uses the display name stored in the database for the newly
                // registered user.
                NotificationHelper.create(context, dbm, senderUserName, oiiName);

            } else if (type.equals("recharge")) {
                Lg.d(TAG, "Recharge");
                // A recharge push is parsed in the same way as a recharge chat message, through
                // the same helper.
                MsgParserHelper.parseRechargeMsg(context, data);
            } else if (type.equals("nidVerification")) {
                Lg.d(TAG, "Nid Verification: data: " + data);
                MsgParserHelper.parseNidVerificationMsg(context, data);
            }

        } catch (JSONException e) {
            // Type strings not matched above get no handling beyond parsing and logging.
            e.printStackTrace();
        }


    }
}
