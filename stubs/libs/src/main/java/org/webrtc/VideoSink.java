// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
