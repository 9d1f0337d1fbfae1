package com.sellaro.library;

import android.content.Context;
import android.widget.GridView;

import com.sellaro.library.emo.Emo;

/**
 * A grid of emoji; a tap reports the emoji to the click listener.
 */
public class EmoGridView extends GridView {

    public interface OnEmoClickListener {
        void onEmoClicked(Emo emo);
    }

    public EmoGridView(Context context, Emo[] emos, OnEmoClickListener listener) {
        super(context);
        setNumColumns(AUTO_FIT);
        setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        EmoAdapter adapter = new EmoAdapter(context, emos);
        adapter.setEmoClickListener(listener);
        setAdapter(adapter);
    }
}
