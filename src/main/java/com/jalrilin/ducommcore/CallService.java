/*
 * Coordinates WebRTC call signalling between a socket.io connection and per-call Call objects. The
 * private constructor registers listeners for server events. addCallEventHandlers forwards a
 * Call's start, join, localSdp and iceCandidate events to the socket, attaching the callId and
 * sessionId. An outgoing call is first held under a locally made "cr-" reference in
 * callByReferenceId and moves to callByCallId once the server replies with a callId; a joined call
 * goes straight into callByCallId. Most incoming server events are deduplicated through the
 * unique-notification store, and init must run before getInstance, which throws until then.
 */
package com.jalrilin.ducommcore;

import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.UniqueNotification;
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent;
import com.jalrilin.ducommcore.eventbus.IncomingActivityEvent;
import com.jalrilin.ducommcore.helpers.CallHistoryDatabaseHelper;
import com.jalrilin.ducommcore.model.ActiveCallItem;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.service.RtcIncomingNotificationService;
import com.jalrilin.ducommcore.service.WebRtcNotificationService;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.math.BigInteger;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;

/**
 * Singleton that owns the socket listeners and every map that links references, call ids and
 * thread ids to live calls.
 */
public class CallService
{

    public static final String TAG = CallService.class.getSimpleName();
    /**
     * Replaced on every init and set back to null by clearCallService, which is when getInstance
     * starts throwing.
     */
    private static CallService callServiceInstance;
    /**
     * Static and set only by init; used for call-history inserts, the GSM state check, starting
     * the ringing screen and stopping the notification services.
     */
    private static Context context;
    /**
     * Set true by addCallEventHandlers and by incomingCall when it starts ringing; cleared by
     * rejectCall, endCall and onEndCall. While it is true, incomingCall does not ring.
     */
    private boolean isOnAnyCall = false;
    /**
     * Volatile so that writes made by the socket listeners are seen by createCall and joinCall,
     * which pass its current value to the new Call as a boolean snapshot.
     */
    private volatile boolean isSocketConnected = false;
    private Socket mSocket;
    /**
     * Outgoing calls still waiting for a server callId, keyed by their "cr-" reference; an entry
     * leaves this map on createCallSuccess, or on joinCallSuccess with a "cr" reference.
     */
    private HashMap<String, Call> callByReferenceId = new HashMap<>();
    /**
     * Calls that have a server callId. Every signalling event except createCallError looks its
     * call up here, and the "closed" handler empties the whole map.
     */
    private HashMap<String, Call> callByCallId = new HashMap<>();
    /**
     * Maps a threadId to the ActiveCallItem of an incoming call that is ringing; createCall,
     * joinCall, acceptCall, rejectCall and incomingCall's refused branches remove the thread's
     * entry.
     */
    private HashMap<String, ActiveCallItem> callIdByThreadId = new HashMap<>();
    /**
     * Filled for "cr" references on createCallSuccess and joinCallSuccess. It lets a caller
     * holding only the reference find the server callId.
     */
    private HashMap<String, String> callIdByReferenceId = new HashMap<>();

    private CallService(Socket socket)
    {
        this.mSocket = socket;

        // These three listeners only track whether the socket is up; a reconnect counts as
        // connected just like a first connect.
        Emitter.Listener onConnect = args ->
        {
            Lg.d(TAG, "Connected");
            isSocketConnected = true;
        };
        Emitter.Listener onDisconnect = objects -> {
            Lg.d(TAG, "Disconnected");
            isSocketConnected = false;
        };
        Emitter.Listener onReConnect = objects -> {
            Lg.d(TAG, "Reconnect");
            isSocketConnected = true;
        };

        // Server reply to createCallRequest: links the pending "cr-" reference to the new server
        // callId and starts media negotiation.
        Emitter.Listener onCreateCallSuccess = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "create Call Success got: " + data);
            String reference = U.getStringJ(data, "referenceId");
            String callId = U.getStringJ(data, "callId");
            String sessionId = U.getStringJ(data, "sessionId");

            // The key is the callId plus a fixed suffix, so a second delivery with the same callId
            // returns here before any map is touched.
            boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(callId + "createCallError"));

            if(!isUnique)
            {
                Lg.d(TAG, " Incoming Call Already Exist ");
                return;
            }


            // On a match the call leaves the pending map, gets its callId and sessionId, and is
            // indexed by callId and in callIdByReferenceId. Only then is the peer connection built
            // with the TURN credentials, followed by the publisher offer.
            Call callObject = callByReferenceId.get(reference);

            if (callObject != null)
            {

                callByReferenceId.remove(reference);
                callObject.setCallId(callId);
                callObject.setSessionId(sessionId);
                callByCallId.put(callId, callObject);
                callIdByReferenceId.put(reference, callId);
                JSONArray turnCred = U.getJSONArrayJ(data, "turnCredentials");
                callObject.createPeerConnection(turnCred);
                callObject.createPublisherOffer();
            } else
            {
                Lg.d(TAG, "call is null ");
            }
        };

        // Handles both references this device created ("cr") and references made by joinCall
        // ("jo"); the two cases find the Call in different maps.
        Emitter.Listener onJoinCallSuccess = (args) ->
        {
            Call callObject = null;

            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "Join call Event data: " + data);
            String callId = U.getStringJ(data, "callId");
            String sessionId = U.getStringJ(data, "sessionId");

            long timeInMilliseconds = System.currentTimeMillis();

            // The key combines callId and sessionId, so a repeated delivery for the same session
            // counts as a duplicate while a join in a new session is still processed.
            boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(callId + "joinCallSuccess" + sessionId));

            if(!isUnique)
            {
                Lg.d(TAG, " Join Call Success Already Exist ");
                return;
            }

            // Worked cases: "cr-abc" sets flag to true; "jo-abc" leaves it false; a reference with
            // any other prefix also leaves it false and goes down the join path.
            String reference = U.getStringJ(data, "referenceId");
            boolean createFlag = reference.startsWith("cr");
            boolean joinFlag = reference.startsWith("jo");
            boolean flag = false;

            if (createFlag)
            {
                flag = true;
            } else if (joinFlag)
            {
                flag = false;
            }

            // The created path repeats createCallSuccess's move from the reference map to the
            // callId map. The reference-to-callId entry is stored even when no pending call is
            // found.
            if (flag)
            {
                Lg.d(TAG, "Call Create Success: " + data);
                callIdByReferenceId.put(reference, callId);
                callObject = callByReferenceId.get(reference);
                callByReferenceId.remove(reference);
                if (callObject != null)
                {
                    callObject.setCallId(callId);
                    callObject.setSessionId(sessionId);
                    callByCallId.put(callId, callObject);
                } else
                {
                    Lg.e(TAG, "create CallSuccess: createCall call is null");
                }
            } else
            {
                // joinCall already registered this Call under its callId, so only the sessionId
                // needs updating here.
                Lg.d(TAG, "Join CallSuccess: " + data);
                callObject = callByCallId.get(callId);
                if (callObject != null)
                {
                    callObject.setSessionId(sessionId);
                } else
                {
                    Lg.e(TAG, "onJoinCallSuccess: joinCall call is null");
                }
            }

            // Both paths end the same way: build the peer connection from the TURN credentials,
            // then request the publisher offer.
            if (callObject != null)
            {
                JSONArray turnCred = U.getJSONArrayJ(data, "turnCredentials");
                callObject.createPeerConnection(turnCred);
                Lg.d(TAG, "Call Join Success: " + callId + "callObject " + callObject);
                callObject.createPublisherOffer();
            } else
            {
                Lg.e(TAG, "onJoinCallSuccess: call obj is null");
            }

        };

        // Delivers the server's SDP answer for this device's publisher.
        Emitter.Listener onPublisherRemoteSdp = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "got onPublisherRemoteSdp: " + data);
            String callId = U.getStringJ(data, "callId");
            JSONObject eventData = U.getJSONObjectJ(data,"data");
            String sessionId = U.getStringJ(data, "sessionId");

            Lg.d(TAG, "get remote jsep data " + eventData);

            long timeInMilliseconds = System.currentTimeMillis();

            // The key includes the sessionId, so an answer for a new session of the same call is
            // not mistaken for a repeat.
            boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(callId + "publisherRemoteSdp" + sessionId));

            if(!isUnique)
            {
                Lg.d(TAG, " publisher remote sdp Call Already Exist ");
                return;
            }

            if (callByCallId != null)
            {

                Call callObject = callByCallId.get(callId);

                if (callObject != null)
                {
                    // The jsep is applied only when the event's sessionId equals the one stored on
                    // the Call, so an answer from an earlier session of the same call is logged
                    // and dropped.
                    if (sessionId.equals(callObject.getSessionId()))
                    {
                        JSONObject jsep = U.getJSONObjectJ(eventData,"jsep");
                        callObject.handlePublisherRemoteJsep(jsep);
                        Lg.d(TAG, "set publisher remote jsep" + jsep);
                    } else
                    {
                        Lg.e(TAG, "session id mismatch");
                    }

                } else
                {
                    Lg.e(TAG, "ignore publisher remote jsep call is Null");
                }
            }
        };

        // Parses the caller, the callees, the video flag and the thread, then hands them to
        // incomingCall.
        Emitter.Listener onIncomingCall = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "onIncomingCall" + data);
            JSONObject owner = U.getJSONObjectJ(data, "caller");
            String callId = U.getStringJ(data, "callId");
            JSONArray callees = U.getJSONArrayJ(data, "callees");
            boolean isVideoCall = U.getBooleanJ(data, "isVideoCall");
            JSONObject thread = U.getJSONObjectJ(data, "thread");
            String threadId = U.getStringJ(thread, "threadId");
            String threadType = U.getStringJ(thread, "threadType");
            String name;

            // A JSON null name becomes the literal string "null"; a group thread whose name fails
            // the U.isEmpty check gets a fixed fallback title.
            if (thread.isNull("name"))
            {
                name = "null";
            } else
            {
                name = U.getStringJ(thread, "name");
            }

            if (threadType.equals("group"))
            {
                if (U.isEmpty(name))
                {
                    Lg.d(TAG, "threadName from incoming call: null");
                    name = "Dial Group";
                } else
                {
                    Lg.e(TAG, "threadName from incoming call:"+name);
                }
            }

            // Dedup runs after parsing but before incomingCall, so a repeated incomingCall event
            // neither rings twice nor writes a second history row.
            boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(callId + "incomingCall"));

            if(!isUnique)
            {
                Lg.d(TAG, " Incoming Call Already Exist ");
                return;
            }


            incomingCall( callId, threadId, threadType, name, new OiiUser(owner), isVideoCall, callees);
        };

        // A remote participant published a feed; the Call creates a subscriber handle for it.
        Emitter.Listener onNewFeed = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "onNewFeed got: " + data);
            String callId = U.getStringJ(data, "callId");

            JSONObject eventData = U.getJSONObjectJ(data, "data");

            String feedId = U.getStringJ(eventData, "feedId");
            String sessionId = U.getStringJ(data, "sessionId");
            Lg.d(TAG, "onNewFeed sessionId: " + sessionId);

            long timeInMilliseconds = System.currentTimeMillis();

            // Keyed by feedId and sessionId, not callId, so each feed is processed once per
            // session.
            boolean isUnique = DatabaseManager.insertUniqueNotification(new UniqueNotification(feedId + "newFeed" + sessionId));

            if(!isUnique)
            {
                Lg.d(TAG, " Incoming Call Already Exist ");
                return;
            }

            if (!callByCallId.isEmpty())
            {
                Call callObject = callByCallId.get(callId);
                if (callObject != null)
                {
                    // Reads the Call's stored sessionId first, so a Call whose sessionId is still
                    // null throws a NullPointerException here instead of logging a mismatch.
                    if (callObject.getSessionId().equals(sessionId))
                    {
                        callObject.createSubscriberHandle(eventData);
                    } else
                    {
                        Lg.e(TAG, "onNewFeed SessionId mismatch");
                    }
                } else
                {
                    Lg.e(TAG, "onNewFeed Call is null");
                }
            } else
            {
                Lg.e(TAG, "onNewFeed callByCallId hash is empty");
            }
        };

        // A remote feed went away. The feedId string is parsed into a BigInteger, so a non-numeric
        // value throws NumberFormatException out of this listener. This event is not deduplicated.
        Emitter.Listener onFeedRemove = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "onFeedRemove: " + data);
            String callId = U.getStringJ(data, "callId");
            String feedIdString = U.getStringJ(data, "feedId");
            BigInteger feedId = new BigInteger(feedIdString);
            Lg.d(TAG, "Remove Call" + data);

            if (!callByCallId.isEmpty())
            {
                Call callObject = callByCallId.get(callId);
                if (callObject != null)
                {
                    callObject.destroyRemoteHandle(feedId);
                    Lg.d(TAG, "onFeedRemoved destroyRemoteHandle");

                } else
                {
                    Lg.d(TAG, "onFeedRemoved call is null");
                }
            }
        };


        // endCall and endSession both go through onEndCall, which posts the UI events and closes
        // the matching Call.
        Emitter.Listener onEndCall = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, " on end call: " + data);
            String callId = U.getStringJ(data, "callId");
            onEndCall(callId);

        };
        // The same user answered elsewhere; only the incoming screen is closed, and no map or call
        // state changes.
        Emitter.Listener onJoinedSomewhere = (args) ->
        {
            Lg.d(TAG, "Joined Somewhere");
            JSONObject data = (JSONObject)args[0];
            String callId = U.getStringJ(data, "callId");
            EventBus.getDefault().post(new IncomingActivityEvent(C.IncomingActivityEventType.CLOSE_INCOMING_ACTIVITY, callId));
        };

        Emitter.Listener onEndSession = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG+" onEndSession" , data.toString());
            String callId = U.getStringJ(data, "callId");
            onEndCall(callId);
        };

        // The create request failed. The pending Call is found by its reference, shows a message
        // and is closed; this handler does not remove its entry from callByReferenceId.
        Emitter.Listener onCreateCallError = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.e(TAG, "onCreateCallError: " + data);
            String reference = U.getStringJ(data, "referenceId");

            if (!callByReferenceId.isEmpty())
            {
                Call callObject = callByReferenceId.get(reference);
                if (callObject != null)
                {
                    callObject.emit("message", "Call can't established \n Try again");
                    callObject.close();
                } else
                {
                    Lg.e(TAG, "onCreateCallError: call is null");
                }
            }
        };

        // Joined calls are keyed by callId, but this error carries only the reference, so every
        // call in callByCallId is scanned and the one with an equal referenceId is taken. If
        // several matched, the last one iterated would win.
        Emitter.Listener onJoinCallError = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "onJoinCallError: " + data);
            String reference = U.getStringJ(data, "referenceId");
            if (!callByCallId.isEmpty())
            {
                Call callObject = null;
                for (Call c : callByCallId.values()) if (reference.equals(c.getReferenceId())) callObject = c;
                if (callObject != null)
                {
                    callObject.emit("message", "Call can't join");
                    callObject.close();
                } else
                {
                    Lg.d(TAG, "onJoinCallError: call is null");
                }
            }
        };

        // Tells the matching Call, through its "delivered" event, that the server delivered the
        // call.
        Emitter.Listener onDeliveredCall = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "on Delivered call" + data);
            String callId = U.getStringJ(data, "callId");

            if (!callByCallId.isEmpty())
            {
                Call callObject = callByCallId.get(callId);
                if (callObject != null)
                {
                    callObject.emit("delivered");
                    Lg.d(TAG, "onDeliveredCall emit: Delivered");

                } else
                {
                    Lg.e(TAG, "onDeliveredCall error: " + data);
                }
            }
        };

        // Only logs the payload; nothing is updated.
        Emitter.Listener onBusy = (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            Lg.d(TAG, "on Busy call" + data);
        };

        // Each listener is bound to its server event name here; "reconnect" is bound just below.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on("incomingCall", onIncomingCall);
        mSocket.on("createCallSuccess", onCreateCallSuccess);
        mSocket.on("publisherRemoteSdp", onPublisherRemoteSdp);
        mSocket.on("joinCallSuccess", onJoinCallSuccess);
        mSocket.on("joinedSomewhere", onJoinedSomewhere);
        mSocket.on("newFeed", onNewFeed);
        mSocket.on("feedRemoved", onFeedRemove);
        mSocket.on("busy", onBusy);
        mSocket.on("endCall", onEndCall);
        mSocket.on("endSession", onEndSession);
        mSocket.on("createCallError", onCreateCallError);
        mSocket.on("joinCallError", onJoinCallError);
        mSocket.on("deliveredCall", onDeliveredCall);

        //socket.io class catch reconnect event
        mSocket.on("reconnect", onReConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
    }

    /**
     * Method to initialize call service
     *
     * @param con
     * @param sk
     */
    public static void init(Context con, Socket sk)
    {
        // The context is assigned before the instance is built, and every init replaces the
        // previous instance.
        context = con;
        callServiceInstance = new CallService(sk);
    }

    /**
     * Method to get instance of call service
     * @return callServiceInstance
     * @throws Exception
     */
    public static CallService getInstance() throws Exception
    {
        // Throws a bare Exception until init has run, or after clearCallService.
        if (callServiceInstance == null)
        {
            throw new Exception();
        }
        return callServiceInstance;
    }

    /**
     * create call
     *
     * @param threadId
     * @param threadType
     * @param name
     * @param isVideoCall
     * @param myEglBase
     * @param context
     * @param callee
     * @param users_str
     * @return callObject
     */
    public Call createCall(String threadId, String threadType, String name, boolean isVideoCall, EglBase myEglBase, Context context, String callee, String users_str)
    {
        // A new outgoing call on this thread drops any ringing entry kept for it.
        callIdByThreadId.remove(threadId);
        Lg.d(TAG, "Create Call: ");
        Call callObject = new Call(threadType, isVideoCall, myEglBase, context);
        // The "cr-" prefix marks the call as created here; onJoinCallSuccess tests this prefix to
        // choose the reference-map path.
        String reference = "cr-" + U.randomString(15);
        callByReferenceId.put(reference, callObject);
        Lg.d(TAG, "Create Reference " + reference);
        callObject.setReferenceId(reference);
        Lg.d(TAG, "Callee: " + callee);


        callObject.setCallee(callee);
        // The current connection state is passed as a boolean snapshot at creation time.
        callObject.setSocketConnected(isSocketConnected);
        // Registers the forwarding handlers and sets isOnAnyCall to true.
        addCallEventHandlers(threadId, callObject);


        try
        {
            // The history row stores the reference under "callId" because the server callId is not
            // known yet.
            JSONObject callEntityObject = new JSONObject();
            callEntityObject.put("callType", "webrtcCall");
            callEntityObject.put("status", "outGoingCall");
            callEntityObject.put("callId", reference);
            callEntityObject.put("threadId", threadId);
            callEntityObject.put("threadType", threadType);
            callEntityObject.put("name", name);
            // A null callee, for example on a group call, is stored as the string "null".
            if (callee != null)
            {
                callEntityObject.put("callee_username", callee);
            } else
            {
                callEntityObject.put("callee_username", "null");
            }

            callEntityObject.put("users_str", users_str);
            callEntityObject.put("isVideoCall", isVideoCall);


            // The history insert runs as an async task and does not block createCall.
            CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert asyncTask = new CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert();
            asyncTask.execute(DatabaseManager.getInstance(context), callEntityObject);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }


        return callObject;
    }

    /**
     * join Call
     *
     * @param threadId
     * @param callId
     * @param threadType
     * @param isVideoCall
     * @param myEglBase
     * @param context
     * @return Call
     */
    public Call joinCall(String threadId, String callId, String threadType, boolean isVideoCall, EglBase myEglBase, Context context)
    {
        // Unlike createCall, the server callId is already known, so the Call goes straight into
        // callByCallId. That is the map the "jo" path of onJoinCallSuccess and the signalling
        // events search.
        Lg.d(TAG, "Join :");
        Call callObject;
        callObject = new Call(threadType, isVideoCall, myEglBase, context);
        callObject.setCallId(callId);
        callByCallId.put(callId, callObject);
        callIdByThreadId.remove(threadId);
        // The "jo-" reference is sent with joinCallRequest and lets onJoinCallError find this Call
        // by scanning the callId map.
        String reference = "jo-" + U.randomString(15);
        callObject.setReferenceId(reference);
        callObject.setSocketConnected(isSocketConnected);
        addCallEventHandlers(threadId, callObject);


        return callObject;
    }

    /**
     * accept call
     *
     * @param threadId
     * @param callId
     */
    public void acceptCall(String threadId, String callId)
    {

        // Sends nothing to the server and touches no Call. It clears the ringing entry for the
        // thread and updates the history row for callId through the received-call update task.
        callIdByThreadId.remove(threadId);
        JSONObject callEntityObject = new JSONObject();
        try
        {
            callEntityObject.put("callId", callId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        CallHistoryDatabaseHelper.AsyncCallReceivedUpdateDatabase asyncTask = new CallHistoryDatabaseHelper.AsyncCallReceivedUpdateDatabase();
        asyncTask.execute(DatabaseManager.getInstance(context), callEntityObject);
    }

    /**
     * method to reject call
     *
     * @param threadId
     * @param callId
     */
    public void rejectCall(String threadId, String callId)
    {
        // Tells the server to end the call and ignores the acknowledgement; the Call maps are left
        // as they are.
        callIdByThreadId.remove(threadId);
        JSONObject sendData = new JSONObject();
        try
        {
            sendData.put("callId", callId);
            Lg.d(TAG, "Reject Call Call Id = " + callId);
            isOnAnyCall = false;
            mSocket.emit("endCall", sendData, (Ack)(args)->
            {
            });

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to control video quality of subscriber
     * @param simulcastLevel
     */
    public void requestSimulcast(int simulcastLevel)
    {
        // The same level goes into substream and temporal; for example, level 1 sends
        // {"substream":1,"temporal":1}.
        JSONObject payload = new JSONObject();
        try
        {
            payload.put("substream", simulcastLevel);
            payload.put("temporal", simulcastLevel);
            Lg.d(TAG, "Sending Simulcast Request level: " + simulcastLevel);
            mSocket.emit("simulcastRequest", payload, (Ack)(args)->
                    {
                        Lg.d(TAG, "simulcastRequest emitted");

                    }
            );

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * End Call
     *
     * @param callId
     * @param referenceId
     */
    public void endCall(String callId, String referenceId)
    {
        // The server is addressed by callId when one exists and by the reference otherwise, for
        // example when hanging up before createCallSuccess has arrived. Only isOnAnyCall is
        // changed locally.
        isOnAnyCall=false;
        JSONObject data = new JSONObject();
        try
        {
            if (callId != null)
            {
                data.put("callId", callId);
            } else
            {
                data.put("referenceId", referenceId);
            }

            Lg.d(TAG, "End Call callId:"+callId);
            mSocket.emit("endCall", data, (Ack)(args)->
                    {
                    });

        } catch (JSONException e)
        {

            e.printStackTrace();
        }
    }


    /**
     * Method to notify listeners that the call ended and close the call
     *
     * @param callId
     */
    private void onEndCall(String callId)
    {
        // Posts the UI events and stops the notification services even when no Call is known for
        // callId; the Call is then notified and closed only if it is in callByCallId.
        Lg.d(TAG, "End Call Executed");

        isOnAnyCall = false;

        // The chat screen removes its active-call bar and the incoming screen closes for this
        // callId.
        EventBus.getDefault().post(
                new ChatActivityEvent(
                        C.ChatActivityEventType.REMOVE_ACTIVE_CALL_BAR,
                        callId));

        EventBus.getDefault().post(
                new IncomingActivityEvent(
                        C.IncomingActivityEventType.CLOSE_INCOMING_ACTIVITY,
                        callId));


        stopWebRtcNotificationServices(context);

        if (!callByCallId.isEmpty())
        {
            Call callObject = callByCallId.get(callId);
            if (callObject != null)
            {
                callObject.emit("End Call", "End Call");
                callObject.close();
            }
        }
    }

    /**
     * on incoming call
     *
     * @param callId
     * @param threadId
     * @param threadType
     * @param name
     * @param caller
     * @param isVideoCall
     * @param calleeNames
     */
    public void incomingCall(String callId, String threadId, String threadType, String name, OiiUser caller, boolean isVideoCall, JSONArray calleeNames)
    {
        // Rings only when callByCallId is empty, isOnAnyCall is false and the GSM state reads
        // "gsmIdle". Every branch then writes a missed-call history row.
        Lg.d(TAG, "Caller Obj:" + caller.toString());
        JSONArray users_names = new JSONArray();
        if (callByCallId.isEmpty() && !isOnAnyCall)
        {
            if(P.getGsmCallState(context).equals("gsmIdle"))
            {
                // The busy flag is set before the server is told, so a second incoming call that
                // arrives while this one rings takes the busy branch.
                isOnAnyCall = true;
                users_names.put(caller.getUserName());
                StringBuilder calleesText = new StringBuilder();
                ActiveCallItem activeCallItem = new ActiveCallItem(callId, isVideoCall);
                if (!callByCallId.isEmpty())
                {
                    Lg.e(TAG, "CallByCallId is not empty");
                    return;
                } else
                {
                    callIdByThreadId.put(threadId, activeCallItem);
                    JSONObject data = new JSONObject();
                    try
                    {
                        data.put("callId", callId);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Tells the server this device received the call; the acknowledgement is
                    // ignored.
                    mSocket.emit("receivedCall", data, (Ack)(args) ->
                    {

                    });

                    // Each callee must be a JSONObject with a "username". A missing username is
                    // logged and skipped, while a non-object element throws ClassCastException.
                    // For example, [{"username":"a"},{"username":"b"}] gives calleesText " a b"
                    // and users_names [caller, "a", "b"].
                    for (int i = 0; i < calleeNames.length(); i++)
                    {

                        try
                        {
                            JSONObject calleeNamesObj = (JSONObject)calleeNames.get(i);

                            String calleeName = calleeNamesObj.getString("username");

                            users_names.put(calleeName);

                            calleesText.append(" ").append(calleeName);

                        } catch (JSONException e)
                        {

                            e.printStackTrace();
                        }
                    }

                    // The ringing screen is started through an action string.
                    // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
                    // Activity.
                    Intent ringIntent = new Intent();
                    ringIntent.setAction("net.brivonor.dial.activity.IncomingActivity.IN_CALL");
                    ringIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ringIntent.putExtra("callId", callId);
                    ringIntent.putExtra("threadId", threadId);
                    ringIntent.putExtra("threadType", threadType);
                    ringIntent.putExtra("name", name);
                    ringIntent.putExtra("callees", calleesText.toString());
                    ringIntent.putExtra("isVideoCall", isVideoCall);
                    ringIntent.putExtra("caller_name", caller.getOiiName());
                    ringIntent.putExtra("caller_pic_key", caller.getProPicUrl());
                    ringIntent.putExtra("callerUsername", caller.getUserName());

                    context.startActivity(ringIntent);

                }
            }
            else
            {
                // A GSM call is in progress: the thread entry is dropped and nothing is sent to
                // the server.
                callIdByThreadId.remove(threadId);
                    JSONObject data = new JSONObject();
                    try
                    {
                        data.put("callId", callId);
                        Lg.d(TAG, "Call Id = " + callId);
                        isOnAnyCall = false;

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        else
        {
            // Another call is active or being set up: no ringing and no message to the server,
            // only the thread entry is dropped.
            callIdByThreadId.remove(threadId);
            JSONObject data = new JSONObject();
            try
            {
                data.put("callId", callId);
                Lg.d(TAG, "Call Id = " + callId);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }


        // The row is always written as "missedCall"; acceptCall later updates the row for this
        // callId through the received-call update task.
        JSONObject callEntityObject = new JSONObject();
        try
        {
            callEntityObject.put("callId", callId);
            callEntityObject.put("threadId", threadId);
            callEntityObject.put("threadType", threadType);
            callEntityObject.put("name", name);
            callEntityObject.put("status", "missedCall");
            callEntityObject.put("username", caller.getUserName());
            callEntityObject.put("proPicLarge", caller.getPpUrlLarge());
            callEntityObject.put("isVideoCall", isVideoCall);
            callEntityObject.put("users_str", users_names.toString());
            callEntityObject.put("callType", "webrtcCall");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert asyncTask = new CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert();
        asyncTask.execute(DatabaseManager.getInstance(context), callEntityObject);
    }

    /**
     * return callid against thread
     *
     * @param threadId
     * @return
     */
    public ActiveCallItem getActiveCallId(String threadId)
    {
        // Returns null when no incoming call is ringing on the thread.
        return callIdByThreadId.get(threadId);
    }

    /**
     * return call by callid
     *
     * @param callId
     * @return
     */
    public Call getCallByCallId(String callId)
    {
        if (callByCallId != null)
        {
            return callByCallId.get(callId);
        } else
        {
            return null;
        }

    }

    /**
     * Removes only the callId index; the reference maps and the thread map are not touched.
     */
    public void removeCallByCallId(String callId)
    {
        Lg.d(TAG,"call CallId Removed :"+callId);
        if (callByCallId != null)
        {
            callByCallId.remove(callId);
        }
    }

    /**
     * return call by reference
     *
     * @param reference
     * @return
     */
    public Call getCallByReferenceId(String reference)
    {
        // A null reference returns null without a map lookup.
        if (reference != null)
        {
            return callByReferenceId.get(reference);
        } else
        {
            return null;
        }
    }


    /**
     * return callId against reference
     *
     * @param reference
     * @return
     */
    public String getCallIdByReferenceId(String reference)
    {
        if (reference != null)
        {
            return callIdByReferenceId.get(reference);
        } else
        {
            return null;
        }
    }



    /**
     * stop webrtc notification services
     */
    private void stopWebRtcNotificationServices(Context context)
    {

        // Both notification services are stopped together, whichever of them was started.
        Intent rtc_service = new Intent(context, RtcIncomingNotificationService.class);
        Intent web_service = new Intent(context, WebRtcNotificationService.class);


        context.stopService(rtc_service);
        context.stopService(web_service);
    }

    /**
     * Register socket forwarding handlers for call events
     *
     * @param threadId
     * @param callObject
     */
    private void addCallEventHandlers(String threadId, Call callObject)
    {
        // Every created or joined call marks the service busy, and each handler below captures
        // this threadId and callObject.
        isOnAnyCall = true;

        // Fired by the Call to start an outgoing call. The callee is sent only for "oneToOne"
        // calls, and the reply arrives as createCallSuccess or createCallError.
        callObject.on("start", (args) ->
        {
            JSONObject data = new JSONObject();
            try
            {
                data.put("threadId", threadId);
                data.put("referenceId", callObject.getReferenceId());
                data.put("threadType", callObject.getCallType());
                data.put("isVideoCall", callObject.getIsVideoCall());
                if (callObject.getCallType().equals("oneToOne"))
                {
                    data.put("callee", callObject.getCallee());
                }

                mSocket.emit("createCallRequest", data, (Ack)(arg)->
                        {

                        });

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        });

        // Sends the known callId and the "jo-" reference; the reply arrives as joinCallSuccess or
        // joinCallError.
        callObject.on("join", (args) ->
        {
            JSONObject data = new JSONObject();
            try
            {
                data.put("callId", callObject.getCallId());
                data.put("referenceId", callObject.getReferenceId());
                Lg.d(TAG, "Join Call event sending data: " + data);
                mSocket.emit("joinCallRequest", data, (Ack)(arg)->
                {
                    Lg.d(TAG, "JoinCall ack: " );

                });

            } catch (JSONException e)
            {
                e.printStackTrace();
                Lg.e(TAG, "Join Call event sending error");
            }
        });

        // Adds callId and sessionId to the JSONObject that the Call emitted, changing that object
        // in place, before forwarding it.
        callObject.on("localSdp", (args) ->
        {
            JSONObject data = (JSONObject)args[0];
            try
            {
                data.put("callId", callObject.getCallId());
                data.put("sessionId", callObject.getSessionId());
                Lg.d(TAG, "emitting localSdp: " + data);
                mSocket.emit("localSdp", data, (Ack)(arg)->
                        {
                            Lg.d(TAG, "emitted localSdp " + data);

                        }
                );
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        });

        // Trickle ICE: each candidate gets the same callId and sessionId tagging as the SDP and is
        // forwarded straight away.
        callObject.on("iceCandidate", (args) ->
        {

            JSONObject data = (JSONObject)args[0];
            try
            {
                data.put("callId", callObject.getCallId());
                data.put("sessionId", callObject.getSessionId());
                Lg.d(TAG, "emitting IceCandidate: " + data.toString());
                mSocket.emit("iceCandidate", data, (Ack)(arg)->
                        {
                            Lg.d(TAG, "emitted IceCandidate: " + data);

                        }
                );
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        });

        // Any registered Call closing clears every entry in callByCallId, not only its own.
        callObject.on("closed", (args ->
        {

            Lg.d(TAG, "Clear callByCallId");
            callByCallId.clear();

        }));

        // These four handlers only log.
        callObject.on("callIceConnected", (args ->
        {
            Lg.d(TAG, "Ice_Disconnected");
        }));

        callObject.on("callIceFailed", (args ->
        {
            Lg.d(TAG, "Ice_Failed");
        }));

        callObject.on("joinCallSuccess", (args ->
        {
            Lg.d(TAG, "Join Call Success");
        }));

        callObject.on("joinCallError", (args ->
        {
            Lg.d(TAG, "Join Call Error");
        }));
    }

    /**
     * The static instance is nulled first, so getInstance throws from now on. After this the
     * socket is null, so any emit through this old instance fails with a NullPointerException; the
     * static context is kept.
     */
    public void clearCallService()
    {
        callServiceInstance = null;
        mSocket.disconnect();
        mSocket = null;
        callByReferenceId.clear();
        callByCallId.clear();
        callIdByThreadId.clear();
        callIdByReferenceId.clear();

    }
}
