// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
