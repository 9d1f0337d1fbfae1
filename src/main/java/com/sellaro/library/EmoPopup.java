package com.sellaro.library;

import android.view.View;

/**
 * Listener types of the emoji pad.
 */
public class EmoPopup {

    public interface OnEmoBackspaceClickListener {
        void onEmoBackspaceClicked(View v);
    }
}
