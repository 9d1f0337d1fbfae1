/*
 * Grid adapter that shows each Emo's text in an emo_item cell and passes a tapped cell's Emo to
 * the listener given to setEmoClickListener. Each cell view keeps a ViewHolder in its tag, so a
 * recycled view skips the findViewById lookup.
 */
package com.sellaro.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellaro.library.emo.Emo;

import java.util.List;

class EmoAdapter extends ArrayAdapter<Emo> {

    /**
     * This is set after construction and called without a null check, so it is expected to be in
     * place before any cell is tapped.
     */
    private EmoGridView.OnEmoClickListener emoClickListener;

    public EmoAdapter(Context context, List<Emo> data) {
        super(context, R.layout.emo_item, data);
    }

    EmoAdapter(Context context, Emo[] data) {
        super(context, R.layout.emo_item, data);
    }

    public void setEmoClickListener(EmoGridView.OnEmoClickListener emoClickListener) {
        this.emoClickListener = emoClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view and ViewHolder are created only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.emo_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.emo_icon);
            convertView.setTag(holder);
        }

        Emo emo = getItem(position);
        if (emo == null) return convertView;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.icon.setText(emo.getEmo());

        // The click listener is replaced on every bind, so a recycled view reports its current
        // position, and getItem is read again at click time.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emoClickListener.onEmoClicked(getItem(position));
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView icon;
    }
}
