/*
 * Carries a dialing notice: a type, a message and an optional JSON user object.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

import org.json.JSONObject;

public class DialActivityEvent {

    private C.IncomingActivityEventType type;
    private String message;
    private JSONObject joUser;

    /**
     * Leaves joUser null, so readers of getJoUser must handle null.
     */
    public DialActivityEvent(C.IncomingActivityEventType type, String message) {
        this(type, message, null);
    }

    public DialActivityEvent(C.IncomingActivityEventType type, String message, JSONObject joUser) {
        this.type = type;
        this.message = message;
        this.joUser = joUser;
    }

    public String getMessage() {
        return message;
    }

    public C.IncomingActivityEventType getType() {
        return type;
    }

    public JSONObject getJoUser() {
        return joUser;
    }

}
