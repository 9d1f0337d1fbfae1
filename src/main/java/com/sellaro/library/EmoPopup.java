package com.sellaro.library;

import android.view.View;

/**
 * Holds the listener type of the emoji pad's backspace key.
 */
public final class EmoPopup {

    private EmoPopup() {
    }

    public interface OnEmoBackspaceClickListener {
        void onEmoBackspaceClicked(View v);
    }
}
