// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
