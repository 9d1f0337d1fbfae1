package net.brivonor.dial.remotevideorecycler;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.ThreadHelper;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private Context context;
    private ArrayList<RemoteVideoDataModel> arrayList;
    private EglBase rootEglBase;

    private String TAG = RecyclerViewAdapter.class.getSimpleName();

    public RecyclerViewAdapter(EglBase rootEglBase, Context context, ArrayList<RemoteVideoDataModel> arrayList) {
        this.arrayList = arrayList;
        this.rootEglBase = rootEglBase;
        this.context = context;
    }

    @Override
    public int getItemCount() {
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

        holder.remoteRenderer.init(rootEglBase.getEglBaseContext(), null);
        holder.remoteRenderer.setZOrderMediaOverlay(true);
        holder.remoteRenderer.setEnableHardwareScaler(true );

        if (lp.getDisplayName().equals("My Video")) {
            holder.remoteRenderer.setMirror(true);
        }

        if (lp.getIsVideoCall() ) {
            holder.userImage.setVisibility(View.INVISIBLE);
        } else {
            holder.userImage.setVisibility(View.VISIBLE);
            String threadAvatar = ThreadHelper.getRealThreadImage(lp.getUsername(), "null");
            ThreadHelper.showAudioCallThumbnail(context, lp.getUsername(), threadAvatar, holder.userImage);
        }
        holder.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        holder.remoteVideo.getLayoutParams().height = lp.getHeight();
        holder.remoteVideo.getLayoutParams().width = lp.getWidth();
        lp.getVideoTrack().addRenderer(new VideoRenderer(holder.remoteRenderer));
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolder holder) {
        if(holder.remoteRenderer != null) {
            holder.remoteRenderer.release();
        }
        super.onViewDetachedFromWindow(holder);
    }
}
