// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
