/*
 * EditText that runs EmoHandler.addEmojis over its whole content on each text change. The size it
 * uses comes from the emoSize attribute and otherwise defaults to the text size.
 */
package com.sellaro.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmoEditText extends EditText {
    /**
     * The size in pixels that is passed to EmoHandler.addEmojis.
     */
    private int mEmojiconSize;

    public EmoEditText(Context context) {
        super(context);
        mEmojiconSize = (int) getTextSize();
    }

    public EmoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emo);
        // getDimension converts the attribute to pixels and falls back to the current text size
        // when emoSize is absent.
        mEmojiconSize = (int) a.getDimension(R.styleable.Emo_emoSize, getTextSize());
        a.recycle();
        // Setting the text again fires onTextChanged, so text already inflated from XML is
        // processed with the size just read.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The start and length arguments are ignored, so the whole Editable is processed on every
        // change.
        EmoHandler.addEmojis(getContext(), getText(), mEmojiconSize);
    }

    /**
     * A new size only takes effect at the next text change, because the size is read nowhere else.
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
    }
}
