/*
 * Wraps one Socket.IO socket as a process-wide singleton for chat traffic. The constructor
 * registers connection listeners, which keep a connected flag, and channel listeners, which write
 * delivery, seen, edit and delete changes through DatabaseManager and then update the open chat
 * screen through ChatHelper. Incoming messages are acknowledged, enriched with thread details from
 * ThreadApis and passed to updateSocketReceivedMessageUi, which stores them, posts EventBus events
 * to the thread lists, and then either sends a seen receipt or raises a notification. Outgoing
 * messages go through sendMessage, whose server ack drives updateThreadList. init must run before
 * getInstance, and clearMessageService drops the instance.
 */
package com.jalrilin.ducommcore;

import android.content.Context;

import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent;
import com.jalrilin.ducommcore.eventbus.GroupThreadListEvent;
import com.jalrilin.ducommcore.eventbus.MessageThreadListEvent;
import com.jalrilin.ducommcore.helpers.ChatHelper;
import com.jalrilin.ducommcore.helpers.MsgParserHelper;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.notification.NotificationHelper;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService {
    private static String TAG = MessageService.class.getSimpleName();
    /**
     * Static and assigned by init; the listeners and callbacks read it for resources, the user
     * name and notifications.
     */
    private static Context context;
    /**
     * Replaced on every init call and set to null by clearMessageService, after which getInstance
     * throws again.
     */
    private static MessageService messageServiceInstance;
    private Socket socket;
    /**
     * Volatile so that a write made inside a socket listener is seen by callers of
     * isSocketConnected on other threads.
     */
    private volatile boolean isSocketConnected = false;
    private DatabaseManager databaseManager;

    /**
     * All listeners are built first and bound at the end; the lambdas capture this instance's
     * databaseManager.
     */
    private MessageService(Context mcontext, Socket socket) {
        this.socket = socket;
        databaseManager = DatabaseManager.getInstance(mcontext);

        // Only onConnect sets the flag to true; onDisconnect, onConnectError and onError set it to
        // false.
        Emitter.Listener onConnect = args -> {
            Lg.d(TAG, "Connected");
            isSocketConnected = true;
        };

        Emitter.Listener onDisconnect = args -> {
            Lg.d(TAG, "Disconnected");
            isSocketConnected = false;
        };

        Emitter.Listener onConnectError = args -> {
            Lg.e(TAG, "Socket Connection error " + args[0]);
            isSocketConnected = false;
        };

        // A connect timeout only logs and leaves isSocketConnected unchanged.
        Emitter.Listener onConnectTimeout = args -> Lg.e(TAG, "Socket Connection timeout " + args[0]);

        Emitter.Listener onError = args -> {
            Lg.e(TAG, "Socket Error " + args[0]);
            isSocketConnected = false;
        };

        Emitter.Listener onConnecting = args -> Lg.e(TAG, "Socket Connecting");

        Emitter.Listener onPing = args -> {

        };

        Emitter.Listener onPong = args -> {

        };

        Emitter.Listener onReconnecting = args -> Lg.e(TAG, "Socket reconnecting");

        Emitter.Listener onReconnectAttempt = args -> Lg.e(TAG, "Socket reconnect attempt");

        Emitter.Listener onReconnectFailed = args -> Lg.e(TAG, "Socket reconnect failed");

        // The foreground chat thread id is read at reconnect time, and ON_RECONNECT goes to the
        // chat screen and to both thread lists so each can refresh.
        Emitter.Listener onReconnected = args -> {
            Lg.d(TAG, "Reconnect");

            String threadId = ChatHelper.getChatActivityThreadId();
            EventBus.getDefault().post(new ChatActivityEvent(C.ChatActivityEventType.ON_RECONNECT, threadId));
            EventBus.getDefault().post(new MessageThreadListEvent(C.MsgThreadListEventType.ON_RECONNECT));
            EventBus.getDefault().post(new GroupThreadListEvent(C.GroupThreadListEventType.ON_RECONNECT));
        };

        // Expects args[0] to be a JSONObject carrying threadId, time, sender and delivered; the
        // database row is updated before the chat screen is told.
        Emitter.Listener onDelivered = args -> {
            JSONObject joDeliveryMsg = (JSONObject) args[0];
            Lg.d(TAG, "Delivered Event got: " + joDeliveryMsg);

            String threadId = U.getStringJ(joDeliveryMsg, "threadId");
            long time = U.getLongJ(joDeliveryMsg, "time");
            String deliveredUser = U.getStringJ(joDeliveryMsg, "sender");
            boolean deliveredFlag = U.getBooleanJ(joDeliveryMsg, "delivered");
            int flag = databaseManager.updateDeliveryStatus(threadId, deliveredUser, time, deliveredFlag);

            // Any exception from the UI update is printed and swallowed, so it never escapes into
            // the socket's event dispatch and the database change already made stands.
            try {
                // Update the Chat UI
                ChatHelper.chatMsgDelivered(joDeliveryMsg);

            } catch (Exception e) {
                e.printStackTrace();
            }

            Lg.d(TAG, "Db update flag:  " + flag + " Delivered: " + joDeliveryMsg);
        };

        // Reads threadId, user and time; the chat screen is given the logged-in user name from P
        // through the static context.
        Emitter.Listener onSeen = args -> {
            JSONObject joSeenMsg = (JSONObject) args[0];
            Lg.d(TAG, "Seen Event got: " + joSeenMsg);

            String threadId = U.getStringJ(joSeenMsg, "threadId");
            String seenUser = U.getStringJ(joSeenMsg, "user");
            long time = U.getLongJ(joSeenMsg, "time");
            
            // The fourth argument is always an empty string here.
            databaseManager.insertLastSeen(threadId, seenUser, time, "");

            try {
                // Update the Chat UI
                ChatHelper.chatMsgSeen(joSeenMsg, P.getUserName(context));

            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Delegates to the public receivedMessage, which other code can also call with a message
        // object.
        Emitter.Listener onReceiveMessage = args -> {
            JSONObject joMessage = (JSONObject) args[0];
            receivedMessage(joMessage);
        };

        // The server content is not used; the localized deleted text is stored as the message
        // body, and the row is soft deleted rather than removed.
        Emitter.Listener onDeleteMessage = args -> {
            JSONObject joMessage = (JSONObject) args[0];
            Lg.d(TAG, " onDeleteMessage Event: " + joMessage);

            String threadId = U.getStringJ(joMessage, "threadId");
            long time = U.getLongJ(joMessage, "time");
            String sender = U.getStringJ(joMessage, "sender");
            long sequenceId = U.getLongJ(joMessage, "sequenceId");
            boolean deleted = U.getBooleanJ(joMessage, "deleted");
            String deletedAt = U.getStringJ(joMessage, "deletedAt");
            // Read through the static context, so init must already have set it when this event
            // arrives.
            String content = context.getResources().getString(R.string.deleted);

            long flag = databaseManager.softDeleteSingleMessage(threadId, time, sender, content, deleted, deletedAt);
            Lg.d(TAG, " Delete Single Message: " + flag);

            // This ChatMessage only carries identity fields, with empty content and type, and is
            // marked deleted before both list events are posted.
            ChatMessage message = new ChatMessage(threadId, time, sender, "", sequenceId, "null", -1, "", null, false, false);
            message.setIsDeleted(true);

            EventBus.getDefault().post(new MessageThreadListEvent(C.MsgThreadListEventType.ON_MSG_DELETE, message, "threadType", "threadName", "jaUsers",new JSONArray()));
            EventBus.getDefault().post(new GroupThreadListEvent(C.GroupThreadListEventType.ON_MSG_DELETE, message, "threadType", "threadName", "jaUsers",new JSONArray()));

            try {
                // Update the Chat UI
                ChatHelper.deleteMessageContent(threadId, time, sender, content, deleted, deletedAt);

            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Writes the new content with its edited flag and time to the database first, then to the
        // open chat screen.
        Emitter.Listener onEditMessage = args -> {
            JSONObject joMessage = (JSONObject) args[0];
            Lg.d(TAG, "onEdit Event: " + joMessage);

            String threadId = U.getStringJ(joMessage, "threadId");
            String sender = U.getStringJ(joMessage, "sender");
            long time = U.getLongJ(joMessage, "time");
            String content = U.getStringJ(joMessage, "content");
            boolean edited = U.getBooleanJ(joMessage, "edited");
            String editedAt = U.getStringJ(joMessage, "editedAt");

            int flag = databaseManager.updateSingleMessage(threadId, time, sender, content, edited, editedAt);
            Lg.d(TAG, " Update Single Message: " + flag);

            try {
                // Update the Chat UI
                ChatHelper.updateMessageContent(threadId, time, sender, content, edited, editedAt);

            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Parsing and posting are left to MsgParserHelper, which receives the static context.
        Emitter.Listener onNidVerification = args -> {
            JSONObject responseJO = (JSONObject) args[0];
            Lg.d(TAG, "NidVerification: response" + responseJO);

            // Post message
            MsgParserHelper.parseNidVerificationMsg(context, responseJO);
        };

        // Connection
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        // The reload handler is bound to EVENT_RECONNECT, while onReconnectAttempt is bound to
        // EVENT_RECONNECT_ATTEMPT and only logs.
        socket.on(Socket.EVENT_RECONNECT, onReconnected);
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout);
        socket.on(Socket.EVENT_ERROR, onError);
        socket.on(Socket.EVENT_CONNECTING, onConnecting);
        socket.on(Socket.EVENT_RECONNECTING, onReconnecting);
        socket.on(Socket.EVENT_RECONNECT_ATTEMPT, onReconnectAttempt);
        socket.on(Socket.EVENT_RECONNECT_FAILED, onReconnectFailed);
        socket.on(Socket.EVENT_PING, onPing);
        socket.on(Socket.EVENT_PONG, onPong);

        // Channel
        socket.on("message", onReceiveMessage);             // Receive message
        socket.on("delivered", onDelivered);                // Delivered, Inform the sender this message has been delivered
        socket.on("deleteMessage", onDeleteMessage);        // Single Chat Message Delete Event
        socket.on("editMessage", onEditMessage);            // Single Chat Message Edit Event
        socket.on("seen", onSeen);
        socket.on("nidVerification", onNidVerification);    // NID Verification event from server
    }

    /**
     * init MessageService
     * @param mcontext - Context
     * @param socket - io.socket.client.Socket
     */
    public static void init (Context mcontext, Socket socket) {
        // The constructor registers the listeners before context is assigned; a second call builds
        // and stores a new instance in place of the old one.
        messageServiceInstance = new MessageService(mcontext, socket);
        context = mcontext;
    }

    /**
     * get the MessageService instance
     * @return - messageService
     */
    public static MessageService getInstance() throws Exception {
        // Throws a plain Exception with no message before init or after clearMessageService.
        if (messageServiceInstance == null) {
            throw new Exception();
        } else {
            return messageServiceInstance;
        }
    }

    /**
     * Receive the Realtime Broadcast Messages
     * @param joMessage - socket received message object
     */
    public void receivedMessage(JSONObject joMessage) {
        // A "recharge" message goes only to MsgParserHelper: it is not acknowledged, stored or
        // posted.
        if (U.getStringJ(joMessage, "type").equals("recharge")) {
            // Post Message
            MsgParserHelper.parseRechargeMsg(context, joMessage);
        } else {
            Lg.d(TAG, "Received Message: " + joMessage);
            // received ack to ducomm server
            this.socket.emit("received", joMessage, (Ack) args -> {

            });

            String threadId = U.getStringJ(joMessage, "threadId");
            // Reads positions 0 to 4 and 6 of the callback array; index 5 is not read here.
            ThreadApis.getThreadDetails(context, threadId, true, new GenericCallbacks() {
                @Override
                public void onSuccess(Object... obj) {
                    // Shadows the outer threadId, so the id returned with the thread details is
                    // the one passed on.
                    String threadId = (String) obj[0];
                    String threadName = (String) obj[1];
                    // An empty name becomes the literal "null", which
                    // updateSocketReceivedMessageUi later checks to pick a display name for
                    // notifications.
                    threadName = U.isEmpty(threadName) ? "null" : threadName;
                    String threadType = (String) obj[2];
                    String jaUsers = (String) obj[3];
                    JSONArray jaMembers = (JSONArray) obj[4];
                    boolean muteThread = (Boolean) obj[6];

                    updateSocketReceivedMessageUi(joMessage, threadId, threadType, threadName, jaUsers, jaMembers);
                }

                @Override
                public void onError(String error) {
                    // The cached details, when this thread has them, still store and announce the
                    // message the server was told is received.
                    if (CacheManager.getThreadDetailFromCache(threadId) != null) ThreadApis.getThreadDetails(context, threadId, false, this);
                }
            });
        }
    }


    /**
     * Update the Socket Received Message
     *
     * @param joMessage      - JSONObject (socket received data)
     * @param threadId       - String
     * @param threadType     - String
     * @param threadName     - String
     * @param jaUsers        - JSONArray as String Format
     * @param jaMembersArray - JSONArray
     */
    private void updateSocketReceivedMessageUi(JSONObject joMessage, String threadId, String threadType, String threadName, String jaUsers, JSONArray jaMembersArray) {
        // The whole body sits in one try, so a JSONException while parsing nested content stops
        // processing before anything is stored.
        try {
            long time = U.getLongJ(joMessage, "time");
            String type = U.getStringJ(joMessage, "type");
            long sequenceId = U.getLongJ(joMessage, "sequenceId");
            // Defaults to false when the key is absent or JSON null; it only suppresses the
            // notification, not storage or unread counting.
            boolean muted = false;
            if (!joMessage.isNull("muted")) {
                muted = U.getBooleanJ(joMessage, "muted");
            }

            String sender = "";
            String content = "";
            String opponent = "";

            int typeInt = -1;
            switch (type) {
                case "text":
                    typeInt = 0;
                    break;
                case "groupCreate":
                    typeInt = 1;
                    break;
                case "sticker":
                    typeInt = 2;
                    break;
                case "image":
                    typeInt = 3;
                    break;
                case "file":
                    typeInt = 4;
                    break;
                case "groupRename":
                    typeInt = 5;
                    break;
                case "addToGroup":
                    typeInt = 6;
                    break;
                case "leaveGroup":
                    typeInt = 7;
                    break;
                case "endCall":
                    typeInt = 8;
                    break;
                case "location":
                    typeInt = 9;
                    break;
            }

            switch (typeInt) {
                // For a rename the content field is itself a JSON string: the new name replaces
                // the thread name from the details, and the sender is taken from its "user" field.
                case 5:
                    JSONObject joRenameGroupMessage = new JSONObject(U.getStringJ(joMessage, "content"));
                    threadName = U.getStringJ(joRenameGroupMessage, "newName");
                    sender = U.getStringJ(joRenameGroupMessage, "user");

                    opponent = U.getOpponentUserNameInOneToOneThread(context, sender, jaUsers);
                    content = joRenameGroupMessage.toString();   // set content for display ui
                    break;
                case 6:
                // Add and leave use the same nested JSON for the sender, but the thread name stays
                // as given.
                case 7:
                    JSONObject joContent = new JSONObject(U.getStringJ(joMessage, "content"));
                    sender = U.getStringJ(joContent, "user");

                    opponent = U.getOpponentUserNameInOneToOneThread(context, sender, jaUsers);
                    content = joContent.toString();      // set content for display ui
                    break;
                // For a call end the sender comes from the outer message, while the opponent is
                // derived from the caller inside the content.
                case 8:
                    JSONObject jsonObject = new JSONObject(U.getStringJ(joMessage, "content"));
                    sender = U.getStringJ(joMessage, "sender");
                    String caller = U.getStringJ(jsonObject, "caller");

                    opponent = U.getOpponentUserNameInOneToOneThread(context, caller, jaUsers);
                    content = jsonObject.toString();      // set content for display ui
                    break;
                // Plain message types take sender and content directly, and the opponent is the
                // sender itself.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    sender = U.getStringJ(joMessage, "sender");
                    content = U.getStringJ(joMessage, "content");
                    Lg.d(TAG, sender + " " + sender + " " + content);

                    opponent = sender;
                    break;
                case 9:
                    sender = U.getStringJ(joMessage, "sender");
                    content = U.getStringJ(joMessage, "content");

                    opponent = sender;
                    break;
                default:
                    Lg.e(TAG, type);
                    break;
            }

            // Returns before any database write, so nothing is posted, counted or marked as seen.
            if (U.isEmpty(sender) || U.isEmpty(content)) {
                Lg.e(TAG, "Sender and Content is Empty: Sender: " + sender + "Content: " + content + " Users" + jaUsers);
                return;
            } else {
                Lg.e(TAG, "Sender: " + sender + " Content: " + content + " opponent: " + opponent + " Users" + jaUsers);
            }

            // Create chat message object with all details
            ChatMessage chatMessage = new ChatMessage(threadId, time, sender, content, sequenceId, "null", -1, type, null, false, false);
            chatMessage.setIsDeleted(false);

            // Insert chat message to database
            Long resultFlag = databaseManager.insertChatMessage(chatMessage);
            Lg.d(TAG, "flag: " + resultFlag);

            // Returning here on -1 keeps a redelivered message from raising unread counts, posting
            // events or notifying a second time.
            if (resultFlag == -1) {
                // if duplicate same data then ignore insert the db and ignore
                Lg.d(TAG, "Duplicate data ignore flag: " + resultFlag);
                return;
            }

            // post message to thread page
            MessageThreadListEvent apiEvent = new MessageThreadListEvent(C.MsgThreadListEventType.ON_MSG_RECEIVED, chatMessage, threadType, threadName, jaUsers, jaMembersArray);
            // post the message thread list event to show the new message
            EventBus.getDefault().post(apiEvent);

            if (threadType.equals("group")) {
                // post the group thread list event to show the new message
                GroupThreadListEvent groupApiEvent = new GroupThreadListEvent(C.GroupThreadListEventType.ON_MSG_RECEIVED, chatMessage, threadType, threadName, jaUsers, jaMembersArray);
                EventBus.getDefault().post(groupApiEvent);
            }

            // Whether the message's thread is open in the chat screen decides between marking it
            // seen and raising a notification.
            String threadIdOnForeground = ChatHelper.getChatActivityThreadId();

            if (!U.isEmpty(threadIdOnForeground) && threadIdOnForeground.equals(threadId)) {
                // in a chat thread
                // update message thread unread message count
                databaseManager.updateMessageThreadUnreadCount(threadId, threadType, threadName, 0, content, type, sequenceId, time, jaUsers);

                // Also posts ON_MSG_READ to both thread lists before the seen event is emitted.
                sendSeenRequest(chatMessage);

                // post ChatActivityEvent [OPEN_THREAD_MSG_RECEIVED_TONE] to play message receieve tone by checking preference if true
                EventBus.getDefault().post(new ChatActivityEvent(C.ChatActivityEventType.OPEN_THREAD_MSG_RECEIVED_TONE, -1, false));
            } else {
                // not in a chat thread
                // update the message thread unread message count
                databaseManager.updateMessageThreadUnreadCount(threadId, threadType, threadName, 1, content, type, sequenceId, time, jaUsers);

                // send push notification
                // get opponent name from thread details, else from the database
                String opponentDisplayName = U.getOiiNameFromThreadDetails(opponent, jaMembersArray);
                if (U.isEmpty(opponentDisplayName)) {
                    opponentDisplayName = UserNameHelper.getDisplayNameDb(opponent, databaseManager);
                }

                Lg.e(TAG, " Opponent DisplayName: " + opponentDisplayName);

                Lg.d(TAG, " ThreadName: " + threadName);

                // Only the literal "null" name is replaced: with empty text for one-to-one threads
                // and with a name built from jaUsers for groups. Other thread types keep "null".
                if (threadName.equals("null")) {
                    if (threadType.equals("oneToOne")) {
                        threadName = "";
                    } else if (threadType.equals("group")) {
                        threadName = UserNameHelper.makeGroupNameUserCache(jaUsers);
                    }
                }

                if (!muted) {
                    NotificationHelper.create(context, databaseManager, threadId, threadType, threadName, opponent, opponentDisplayName, content, type, time, "messageNotification", jaUsers);
                }
            }

            // Runs in both branches; any failure in handing the message to the chat screen is
            // ignored.
            try {
                // if on chat activity post chat message to ui
                ChatHelper.msgReceived(chatMessage);
            } catch (Exception e) {
                // do nothing
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // common update to read message thread and group details
    private void updateReadMessageThreadAndGroupThread(ChatMessage chatMessage) {
        // Posts ON_MSG_READ to both the message list and the group list whatever the thread type.
        MessageThreadListEvent threadEvent = new MessageThreadListEvent(C.MsgThreadListEventType.ON_MSG_READ, chatMessage);
        // post the message thread list event to show the message read
        EventBus.getDefault().post(threadEvent);

        GroupThreadListEvent groupThreadEvent = new GroupThreadListEvent(C.GroupThreadListEventType.ON_MSG_READ, chatMessage);
        // post the group thread list event to show the message read
        EventBus.getDefault().post(groupThreadEvent);
    }

    /**
     * Send seen request to socket.io
     * @param chatMessage - ChatMessage
     */
    public void sendSeenRequest(ChatMessage chatMessage) {
        // post message thread event
        updateReadMessageThreadAndGroupThread(chatMessage);

        // Create send request
        JSONObject joSeen = new JSONObject();

        try {
            // The payload uses the message's own sender, the author of the message being marked
            // seen.
            joSeen.put("threadId", chatMessage.threadId);
            joSeen.put("time", chatMessage.getTimeStamp());
            joSeen.put("sender", chatMessage.sender);
            joSeen.put("sequenceId", chatMessage.sequenceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Lg.d(TAG, "send seen: " + joSeen);

        // The ack only logs; no retry or callback follows.
        socket.emit("seen", joSeen, (Ack) args -> Lg.d(TAG, "Seen Request Send Successfully"));
    }

    /**
     * send message to socket.io
     *
     * @param username    - String
     * @param joMsgToSend - joMsgToSend
     */
    public void sendMessage(final String username, JSONObject joMsgToSend, long currentTime, String referenceId, String messageId, final GenericCallbacks callbacks) {
        // Adds "event":"message" to the caller's object itself. On ack, a "status" gives onError
        // with "error : status", so {"status":400,"error":"x"} gives "x : 400"; otherwise the ack
        // data gets the referenceId, the thread lists are updated and onSuccess receives that
        // data.
        try {
            joMsgToSend.put("event", "message");

            Lg.d(TAG, "Send Msg JSON: " + joMsgToSend.toString());

            socket.emit("message", joMsgToSend, (Ack) args -> {
                final JSONObject joData = (JSONObject) args[0];
                Lg.d(TAG, " socket ack: " + joData);

                // a "status" in the ack marks a failed send
                if (!joData.isNull("status")) {
                    int responseCode = U.getIntJ(joData, "status");
                    callbacks.onError(U.getStringJ(joData, "error") + " : " + responseCode);
                } else {
                    try {
                        // Copies the caller's referenceId into the ack data so the onSuccess
                        // receiver gets it along with the server fields.
                        joData.put("referenceId", referenceId);

                        long timeStamp = U.getLongJ(joData, "time");

                        // Uses the server's time from the ack, and runs before onSuccess is
                        // called.
                        updateThreadList(username, joData, timeStamp);

                        callbacks.onSuccess(joData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbacks.onError("JsonExceptionError");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Update the Thread List Event
     *
     * @param username - String
     * @param joData   - JSONObject
     */
    public void updateThreadList(final String username, JSONObject joData, long newTime) {
        // Message object
        final String threadId = U.getStringJ(joData, "threadId");
        final String content = U.getStringJ(joData, "content");
        final String messageSender = U.getStringJ(joData, "sender");
        final String type = U.getStringJ(joData, "type");
        final long sequenceId = U.getLongJ(joData, "sequenceId");

        // Built from the ack fields with newTime as its timestamp, before the thread lookup.
        final ChatMessage messageSend = new ChatMessage(threadId, newTime, messageSender, content, sequenceId, "null", -1, type, null, false, false);

        // Passes false, unlike receivedMessage; when details cannot be fetched, onError does
        // nothing and no send event is posted.
        ThreadApis.getThreadDetails(context, threadId, false, new GenericCallbacks() {
            @Override
            public void onSuccess(Object... obj) {
                String threadId = (String) obj[0];
                String threadName = (String) obj[1];
                String threadType = (String) obj[2];
                String jaUsers = (String) obj[3];
                JSONArray jaMembersArray = (JSONArray) obj[4];

                // No empty-to-"null" step is applied here, so only a literal "null" name in a
                // one-to-one thread is replaced by the username argument.
                if (threadName.equals("null") && threadType.equals("oneToOne")) {
                    threadName = username;
                }

                // post message thread event
                MessageThreadListEvent messageThreadListEvent = new MessageThreadListEvent(C.MsgThreadListEventType.ON_MSG_SEND, messageSend, threadType, threadName, jaUsers, jaMembersArray);
                EventBus.getDefault().post(messageThreadListEvent);

                if (threadType.equals("group")) {
                    // post group thread event
                    GroupThreadListEvent groupThreadListEvent = new GroupThreadListEvent(C.GroupThreadListEventType.ON_MSG_SEND, messageSend, "group", threadName, jaUsers, jaMembersArray);
                    EventBus.getDefault().post(groupThreadListEvent);
                }
            }

            @Override
            public void onError(String error) {
                // Do Nothing
            }
        });
    }

    /**
     * get socket is connected or not
     * @return - boolean
     */
    public boolean isSocketConnected() {
        return isSocketConnected;
    }

    /**
     * clear all messageService process
     */
    public void clearMessageService() {
        // clear cache manager memory cache
        CacheManager.clearAllCache();

        // clear message service instance
        messageServiceInstance = null;
    }
}
