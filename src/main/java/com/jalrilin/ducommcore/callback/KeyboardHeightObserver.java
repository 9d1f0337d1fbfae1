/*
 * Listener told the keyboard's new height together with an integer state value.
 */
package com.jalrilin.ducommcore.callback;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int keyboardHeight, int keyboardState);
}
