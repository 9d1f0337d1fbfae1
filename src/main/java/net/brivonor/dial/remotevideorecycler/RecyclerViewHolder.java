/*
 * Holds the views of one remote video card, found once by id when the holder is created, so the
 * adapter can bind them cheaply.
 */
package net.brivonor.dial.remotevideorecycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import net.brivonor.dial.R;

import org.webrtc.SurfaceViewRenderer;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public TextView title ;
    /**
     * Fields other than title are package-private and are read only by the adapter in this
     * package.
     */
    SurfaceViewRenderer remoteRenderer;
    CardView remoteVideo;
    ImageView userImage;



    RecyclerViewHolder(View view) {
        super(view);
        title = view.findViewById( R.id.title );
        remoteRenderer = view.findViewById(R.id.recycler_video_view);
        remoteVideo = view.findViewById(R.id.card_view);
        userImage = view.findViewById(R.id.audio_group_user);

    }
}
