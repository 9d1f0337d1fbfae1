// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(android.content.Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableVideoHwAcceleration(boolean enableVideoHwAcceleration) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /**
     * Does nothing here; WebRTC loads its native library and applies the options at this call.
     */
    public static void initialize(InitializationOptions options) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    /**
     * The ICE servers are ignored here; WebRTC uses them for STUN and TURN.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public void dispose() {
    }
}
