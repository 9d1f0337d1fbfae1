/*
 * Carries a GSM notice identified only by a string type.
 */
package com.jalrilin.ducommcore.eventbus;

public class GsmEvent {
    private String type;

    public GsmEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
