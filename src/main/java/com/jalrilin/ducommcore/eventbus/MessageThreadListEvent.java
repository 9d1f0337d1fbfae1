/*
 * Carries a message thread list update: a type, an optional chat message and thread details. The
 * shorter constructors delegate to the six-argument one with null for every field they omit. No
 * setters exist, so values are fixed once built.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.utils.C;

import org.json.JSONArray;

public class MessageThreadListEvent {

    private ChatMessage message;
    private C.MsgThreadListEventType eventType;
    private String threadType, threadName, jaUsers;
    private JSONArray userDetails;

    /**
     * All fields except the type are null. Callers must null-check the getters.
     */
    public MessageThreadListEvent(C.MsgThreadListEventType type) {
        this(type, null, null, null, null, null);
    }

    /**
     * Only the message is set here. Thread type, name, users and user details stay null.
     */
    public MessageThreadListEvent(C.MsgThreadListEventType type, ChatMessage msg) {
        this(type, msg, null, null, null, null);
    }

    public MessageThreadListEvent(C.MsgThreadListEventType eventType, ChatMessage message,
                                  String threadType, String threadName, String jaUsers,
                                  JSONArray userDetails) {
        this.eventType = eventType;
        this.message = message;
        this.threadType = threadType;
        this.threadName = threadName;
        this.jaUsers = jaUsers;
        this.userDetails = userDetails;
    }

    public String getJaUsers() {
        return jaUsers;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public C.MsgThreadListEventType getType() {
        return eventType;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getThreadType() {
        return threadType;
    }

    public JSONArray getUserDetails() {
        return userDetails;
    }

}
