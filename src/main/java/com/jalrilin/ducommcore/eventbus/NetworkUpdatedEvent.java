/*
 * Carries a network change notice: a type plus an enabled flag, both fixed at construction.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

public class NetworkUpdatedEvent {

    private C.NetworkUpdatedEventType type;
    private boolean enabled;

    /**
     * Unboxing the Boolean argument means a null value throws NullPointerException.
     */
    public NetworkUpdatedEvent(C.NetworkUpdatedEventType type, Boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public C.NetworkUpdatedEventType getType() {
        return type;
    }

}
