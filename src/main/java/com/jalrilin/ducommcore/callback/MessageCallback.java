/*
 * Listener for messaging events: seven varargs hooks for send, response, received, seen,
 * delivered, read and reconnect, plus one error hook taking a text detail.
 */
package com.jalrilin.ducommcore.callback;

public interface MessageCallback {
    void onSend(Object... arguments);

    void onResponse(Object... arguments);

    void onMessageReceived(Object... arguments);

    void onMessageSeen(Object... arguments);

    void onMessageDelivered(Object... arguments);

    void onMessageRead(Object... arguments);

    void onError(String errorDetail);

    void onReconnect(Object... arguments);
}
