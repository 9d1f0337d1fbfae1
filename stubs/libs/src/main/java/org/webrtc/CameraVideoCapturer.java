// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
