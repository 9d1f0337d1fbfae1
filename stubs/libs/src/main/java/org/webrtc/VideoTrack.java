// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

/** No frames flow in the stand-in, so renderers and sinks are accepted and never fed. */
public class VideoTrack extends MediaStreamTrack {
    public void addRenderer(VideoRenderer renderer) {
    }

    public void removeRenderer(VideoRenderer renderer) {
    }

    public void addSink(VideoSink sink) {
    }
}
