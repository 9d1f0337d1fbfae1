/*
 * Carries a group thread list update: a type, an optional chat message, and thread details that
 * may be absent. The shorter constructors chain to the six-argument one and fill every field they
 * do not take with null. jaUsers is the only field that can change after construction.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.utils.C;

import org.json.JSONArray;

public class GroupThreadListEvent {

    private ChatMessage message;
    private C.GroupThreadListEventType eventType;
    /**
     * Each of these stays null unless the six-argument constructor is used, or setJaUsers is
     * called for jaUsers.
     */
    private String threadType, threadName, jaUsers;
    private JSONArray userDetails;

    /**
     * Calls the three-argument form with null message and thread type. That form in turn nulls the
     * remaining fields.
     */
    public GroupThreadListEvent(C.GroupThreadListEventType type) {
        this(type, null, null);
    }

    public GroupThreadListEvent(C.GroupThreadListEventType type, ChatMessage msg) {
        this(type, msg, null, null, null, null);
    }

    public GroupThreadListEvent(C.GroupThreadListEventType type, ChatMessage msg,
                                String threadType) {
        this(type, msg, threadType, null, null, null);
    }

    public GroupThreadListEvent(C.GroupThreadListEventType eventType, ChatMessage message,
                                String threadType, String threadName, String jaUsers,
                                JSONArray userDetails) {
        this.eventType = eventType;
        this.message = message;
        this.threadType = threadType;
        this.threadName = threadName;
        this.jaUsers = jaUsers;
        this.userDetails = userDetails;
    }

    /**
     * The only setter here, so a listener that holds the event sees any later change to jaUsers.
     */
    public void setJaUsers(String jaUsers) {
        this.jaUsers = jaUsers;
    }

    public String getJaUsers() {
        return jaUsers;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public C.GroupThreadListEventType getType() {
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
