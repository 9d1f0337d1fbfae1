package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

/**
 * The type Incoming activity event.
 */
public class IncomingActivityEvent {

    private C.IncomingActivityEventType type;
    /**
     * Stored as given, without checks. getCallId returns null if null was passed in.
     */
    private String callId;

    /**
     * Instantiates a new Incoming activity event.
     *
     * @param type   the type
     * @param callId the call id
     */
    public IncomingActivityEvent(C.IncomingActivityEventType type, String callId) {
        this.type = type;
        this.callId = callId;
    }

    /**
     * Gets call id.
     *
     * @return the call id
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public C.IncomingActivityEventType getType() {
        return type;
    }
}
