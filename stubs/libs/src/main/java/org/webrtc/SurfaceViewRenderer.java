// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A plain SurfaceView that accepts frames from either API and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks, VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        VideoRenderer.renderFrameDone(frame);
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
