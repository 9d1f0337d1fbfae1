// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public VideoRenderer(Callbacks callbacks) {
    }

    /** Frames hold no native buffers here, so releasing one twice is harmless. */
    public static void renderFrameDone(I420Frame frame) {
    }
}
