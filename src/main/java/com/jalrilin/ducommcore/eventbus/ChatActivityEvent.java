/*
 * Carries a chat-screen notice: a type, an untyped payload, an optional thread id and an insert
 * position. The shorter constructors pass their values on to the four-argument one.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

public class ChatActivityEvent {

    private C.ChatActivityEventType type;
    private String threadId;
    private Object object;
    /**
     * Starts at -1. Constructors that take no position keep that value.
     */
    int insertPosition = -1;

    /**
     * Sets insertPosition to -1. The two-argument form below passes through here with a null
     * thread id.
     */
    public ChatActivityEvent(C.ChatActivityEventType type, Object object, String
            threadId) {
        this(type, -1, object, threadId);
    }

    public ChatActivityEvent(C.ChatActivityEventType type, int insertPosition, Object object) {
        this(type, object, null);
    }

    public ChatActivityEvent(C.ChatActivityEventType type, Object object) {
        this(type, object, null);
    }

    public ChatActivityEvent(C.ChatActivityEventType type, int insertPosition, Object object,
                             String threadId) {
        this.type = type;
        this.object = object;
        this.threadId = threadId;
        this.insertPosition = insertPosition;
    }

    public C.ChatActivityEventType getType() {
        return type;
    }

    public String getThreadId() {
        return threadId;
    }

    public int getInsertPosition() {
        return insertPosition;
    }

    public Object getObject() {
        return object;
    }
}
