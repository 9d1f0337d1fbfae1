/*
 * Shows one card for each call participant, binding the participant's WebRTC video track to the
 * card's SurfaceViewRenderer. For an audio-only participant, the card shows an avatar instead.
 * Because holders are recycled, the adapter records which track and renderer each holder is
 * showing. Before rebinding a holder, and when its view leaves the window, the adapter removes
 * that renderer from its track.
 */
package net.brivonor.dial.remotevideorecycler;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.ThreadHelper;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private Context context;
    private ArrayList<RemoteVideoDataModel> arrayList;
    private EglBase rootEglBase;
    /**
     * Both maps are written and cleared together, keyed by holder, so one lookup pair always
     * describes one live binding.
     */
    private final Map<RecyclerViewHolder, VideoTrack> boundTracks = new HashMap<>();
    private final Map<RecyclerViewHolder, VideoRenderer> boundRenderers = new HashMap<>();

    private String TAG = RecyclerViewAdapter.class.getSimpleName();

    public RecyclerViewAdapter(EglBase rootEglBase, Context context, ArrayList<RemoteVideoDataModel> arrayList) {
        this.arrayList = arrayList;
        this.rootEglBase = rootEglBase;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        if(arrayList != null) {
            return arrayList.size();
        }else {
            return 0;
        }

    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout
                .remote_video_item, parent, false);
        RecyclerViewHolder rcv = new RecyclerViewHolder(layout);
        Log.d(TAG, ""+arrayList.size());

        return rcv;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        RemoteVideoDataModel lp = arrayList.get(position);
        holder.title.setText(lp.getDisplayName());  // Attach values
        // Runs first so a recycled holder stops receiving frames from its previous participant's
        // track before a new one is attached.
        detachRenderer(holder);

        // All renderers share the root EGL context so frames decoded in that context can be drawn
        // in every card.
        holder.remoteRenderer.init(rootEglBase.getEglBaseContext(), null);
        holder.remoteRenderer.setZOrderMediaOverlay(true);
        holder.remoteRenderer.setEnableHardwareScaler(true );

        // Only the card titled exactly "My Video" is mirrored.
        holder.remoteRenderer.setMirror(lp.getDisplayName().equals("My Video"));

        // For audio-only participants the avatar covers the video surface, and for video
        // participants it is hidden.
        if (lp.getIsVideoCall() ) {
            holder.userImage.setVisibility(View.INVISIBLE);
        } else {
            holder.userImage.setVisibility(View.VISIBLE);
            String threadAvatar = ThreadHelper.getRealThreadImage(lp.getUsername(), "null");
            ThreadHelper.showAudioCallThumbnail(context, lp.getUsername(), threadAvatar, holder.userImage);
        }
        holder.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // Card size comes from the model, in pixels, so the caller controls the grid layout by
        // setting height and width.
        holder.remoteVideo.getLayoutParams().height = lp.getHeight();
        holder.remoteVideo.getLayoutParams().width = lp.getWidth();
        // A fresh renderer wraps the surface on every bind and is stored so the next detach can
        // remove exactly this one.
        VideoRenderer renderer = new VideoRenderer(holder.remoteRenderer);
        lp.getVideoTrack().addRenderer(renderer);
        boundTracks.put(holder, lp.getVideoTrack());
        boundRenderers.put(holder, renderer);
    }

    private void detachRenderer(RecyclerViewHolder holder) {
        VideoRenderer renderer = boundRenderers.remove(holder);
        VideoTrack track = boundTracks.remove(holder);
        // Both entries are removed even if one is missing, so no stale binding stays in either
        // map.
        if (renderer != null && track != null) {
            track.removeRenderer(renderer);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolder holder) {
        detachRenderer(holder);
        if(holder.remoteRenderer != null) {
            // Releasing here means the next bind must initialize the surface again, which
            // onBindViewHolder always does.
            holder.remoteRenderer.release();
        }
        super.onViewDetachedFromWindow(holder);
    }
}
