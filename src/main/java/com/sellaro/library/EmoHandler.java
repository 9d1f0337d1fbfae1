/*
 * Marks each code point that isEmoji accepts with a fixed absolute text size. addEmojis first
 * strips the size spans it set earlier, so repeated calls with a new size don't stack, then walks
 * the text one code point at a time and tests each against two Unicode ranges.
 */
package com.sellaro.library;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Sizes the emoji in a text.
 */
public class EmoHandler {

    /**
     * A private subclass, so the removal pass finds only spans set here; other AbsoluteSizeSpans
     * in the text stay untouched.
     */
    private static class EmoSizeSpan extends AbsoluteSizeSpan {
        EmoSizeSpan(int size) {
            super(size);
        }
    }

    /** Renders every emoji of text at size pixels; earlier emoji sizing is replaced. */
    public static void addEmojis(Context context, Spannable text, int size) {
        if (text == null || size <= 0) return;
        for (EmoSizeSpan s : text.getSpans(0, text.length(), EmoSizeSpan.class)) text.removeSpan(s);
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            // A code point above U+FFFF spans two chars, so U+1F600 at index i gets a span over i
            // to i + 2.
            int n = Character.charCount(cp);
            if (isEmoji(cp)) text.setSpan(new EmoSizeSpan(size), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += n;
        }
    }

    private static boolean isEmoji(int cp) {
        // Each code point is tested alone: U+2764 falls in the second range, while a following
        // U+FE0F falls in neither and gets no span.
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF);
    }
}
