package com.sellaro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.sellaro.library.emo.Emo;

/**
 * A grid of emoji; a tap reports the emoji to the listener.
 */
public class EmoGridView extends GridView {

    public interface OnEmoClickListener {
        void onEmoClicked(Emo emo);
    }

    private final EmoAdapter adapter;

    public EmoGridView(Context context) {
        this(context, (AttributeSet) null);
    }

    public EmoGridView(Context context, AttributeSet attrs) {
        this(context, attrs, Emo.DATA);
    }

    public EmoGridView(Context context, AttributeSet attrs, Emo[] data) {
        super(context, attrs);
        setNumColumns(AUTO_FIT);
        setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        adapter = new EmoAdapter(context, data);
        setAdapter(adapter);
    }

    public void setOnEmoClickListener(OnEmoClickListener listener) {
        adapter.setEmoClickListener(listener);
    }
}
