/*
 * Carries a background SIP enable or disable notice: an event type plus a flag. Both are set once
 * in the constructor and only read after that.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

public class BackgroundSipEnableEvent {

    private C.BackgroundSipEnableEventType type;
    private boolean enabled;

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public BackgroundSipEnableEvent(C.BackgroundSipEnableEventType type, Boolean
            enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public C.BackgroundSipEnableEventType getType() {
        return type;
    }

}
