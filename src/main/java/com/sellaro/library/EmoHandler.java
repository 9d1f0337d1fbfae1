package com.sellaro.library;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Sizes the emoji in a text: every emoji code point gets an absolute size span of the given size.
 */
final class EmoHandler {

    private EmoHandler() {
    }

    static void addEmojis(Context context, Spannable text, int emojiSize) {
        for (EmoSizeSpan old : text.getSpans(0, text.length(), EmoSizeSpan.class)) text.removeSpan(old);
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            int n = Character.charCount(cp);
            if (n > 1 || Character.getType(cp) == Character.OTHER_SYMBOL)
                text.setSpan(new EmoSizeSpan(emojiSize), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += n;
        }
    }

    private static final class EmoSizeSpan extends AbsoluteSizeSpan {
        EmoSizeSpan(int size) {
            super(size);
        }
    }
}
