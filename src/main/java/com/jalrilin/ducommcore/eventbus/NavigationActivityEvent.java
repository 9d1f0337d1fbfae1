/*
 * Event pairing a C.NavigationActivityEventType with a message string, which may be null; both are
 * set once in the constructor, and no setter changes them.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

public class NavigationActivityEvent {

    private C.NavigationActivityEventType type;
    private String message;

    public NavigationActivityEvent(C.NavigationActivityEventType type, String message) {
        this.type = type;
        this.message = message;
    }

    public C.NavigationActivityEventType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
