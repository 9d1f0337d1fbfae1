/*
 * Process-wide constants, mutable globals and the event-type enums that event objects carry;
 * NavigationActivityEvent takes NavigationActivityEventType, and LinphoneManager and
 * LinphoneService post SipEventType values.
 */
package com.jalrilin.ducommcore.utils;

import java.io.File;

public class C {

    /** Port of the server stand-in on this machine; the server URL setting defaults to it. */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8090";

    /**
     * Mutable; holds the default until code assigns it.
     */
    public static String SERVER_URL = DEFAULT_SERVER_URL;
    /**
     * Built once from DEFAULT_SERVER_URL when the class loads, so reassigning SERVER_URL later
     * does not change it.
     */
    public static String DEF_BUCKET_HEAD = DEFAULT_SERVER_URL + "/files/";
    public static String BUCKET_NAME = "";
    /**
     * Null until assigned.
     */
    public static File APP_DIRECTORY;

    public enum ChatActivityEventType {
        ON_NOTIFY_ITEM_CHANGE, ON_LOADING, OPEN_THREAD_MSG_RECEIVED_TONE, ON_RECONNECT,
        REMOVE_ACTIVE_CALL_BAR, ONLINE_STATUS, CLOSE_CHAT_ACTIVITY, ON_ERROR
    }

    public enum MsgThreadListEventType {
        ON_MSG_RECEIVED, ON_MSG_SEND, ON_MSG_READ, ON_MSG_DELETE, ON_RECONNECT
    }

    /**
     * Same names as MsgThreadListEventType, but a separate type, so the values are not
     * interchangeable.
     */
    public enum GroupThreadListEventType {
        ON_MSG_RECEIVED, ON_MSG_SEND, ON_MSG_READ, ON_MSG_DELETE, ON_RECONNECT
    }

    public enum NavigationActivityEventType {
        API_REQUEST, REFRESH_AFTER_UPDATE_OII_USER, NEW_MISSED_CALL, UPDATE_MSG_AND_GROUP_THREADLIST,
        UPDATE_USER_CACHE, CLOSE_NAVIGATION_ACTIVITY, STOP_CONTACT_SYNC_PROGRESS_BAR
    }

    public enum SipEventType {
        REG_STATE, BALANCE_UPDATE, CALL_END, CALL_RELEASED, CLOSE_DIAL_ACTIVITY, OUTGOING_INIT,
        OUTGOING_PROGRESS, OUTGOING_EARLYMEDIA, OUTGOING_RINGING, CALL_CONNECTED
    }

    public enum IncomingActivityEventType {
        CLOSE_INCOMING_ACTIVITY
    }

    public enum BackgroundSipEnableEventType {
        BACKGROUND_SIP_SERVICE_ENABLED
    }

    public enum NetworkUpdatedEventType {
        NET_CONNECTION_UPDATED
    }
}
