/*
 * Wraps one WebRTC PeerConnection together with the factory, capturer and audio and video sources
 * built for it, and reports results by emitting events. Calls go in order:
 * createPeerConnectionFactory, then for a sender setVideoCapturer and startLocalStream, then
 * createPeerConnection, which adds any local stream already built, then createOffer, createAnswer
 * or setRemoteDescription. Created descriptions come back through sdpObserver, which emits them
 * and applies them locally. Candidates, ICE state changes and remote streams come back through
 * pcObserver. close and closeForReconnect dispose everything and null the handles, so the object
 * needs a new createPeerConnectionFactory before it can be used again.
 */
package com.jalrilin.ducommcore;

import android.content.Context;

import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.model.PeerConnectionParameters;
import com.jalrilin.ducommcore.utils.Lg;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One WebRTC peer connection with its local media: Call keeps one publisher, which sends, and one
 * subscriber per remote feed, which receives. Results are emitted as events: "localStream"
 * (VideoTrack), "localSdp" ({type, sdp}), "iceCandidate" ({candidate, sdpMid, sdpMLineIndex}),
 * "iceConnected", "iceDisconnected", "iceFailed", "iceClosed" (isSubscriber), "remoteStream"
 * (VideoTrack) and "removeRemoteStream".
 */
public class PeerConnectionClient extends Emitter {
    private static final String TAG = "PeerConnectionClient";
    private final EglBase rootEglBase;
    private PeerConnectionParameters peerConnectionParameters;
    private boolean isSubscriber;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaConstraints sdpMediaConstraints;
    private VideoCapturer videoCapturer;
    /**
     * True while no capture runs. startVideoSource and stopVideoSource flip it, so neither starts
     * or stops the capturer twice.
     */
    private boolean videoCapturerStopped = true;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private MediaStream localStream;

    public PeerConnectionClient(EglBase rootEglBase) {
        this.rootEglBase = rootEglBase;
    }

    /**
     * Must run before startLocalStream and createPeerConnection, since both build from factory.
     * The parameters are kept for the capture size and rate in startVideoSource. isSubscriber
     * fixes the offer constraints and the flag sent with each ICE event.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters peerConnectionParameters, boolean isSubscriber) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.isSubscriber = isSubscriber;
        // The library is initialized before the factory is constructed, as WebRTC requires.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableVideoHwAcceleration(peerConnectionParameters.videoCodecHwAcceleration)
                .setEnableInternalTracer(peerConnectionParameters.tracing)
                .createInitializationOptions());
        factory = new PeerConnectionFactory();
        // Hardware coding gets the shared EGL context as both its local and its remote context.
        if (peerConnectionParameters.videoCodecHwAcceleration) {
            factory.setVideoHwAccelerationOptions(rootEglBase.getEglBaseContext(), rootEglBase.getEglBaseContext());
        }
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * iceServers holds {urls (one or a list), username, credential} objects. The publisher's local
     * stream, started before, is added here; a subscriber asks to receive audio, and video when
     * isVideo.
     */
    public void createPeerConnection(JSONArray iceServers, boolean isVideo) {
        // Each entry with urls becomes one IceServer per URL, all sharing that entry's username
        // and credential. Entries that are not objects or have no urls are skipped, and a null
        // array gives an empty list. Example: {urls: ["stun:a", "turn:b"], username: "u"} adds two
        // servers, each with credential "", because optString returns an empty string for a
        // missing key.
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (int i = 0; iceServers != null && i < iceServers.length(); i++) {
            JSONObject server = iceServers.optJSONObject(i);
            Object urls = server == null ? null : server.opt("urls");
            if (urls == null) continue;
            // A single URL given as a plain value is wrapped into a one-element array, so both
            // shapes go through the same loop.
            JSONArray urlList = urls instanceof JSONArray ? (JSONArray) urls : new JSONArray().put(urls);
            for (int j = 0; j < urlList.length(); j++) {
                servers.add(new PeerConnection.IceServer(urlList.optString(j),
                        server.optString("username"), server.optString("credential")));
            }
        }
        // A publisher (isSubscriber false) offers to receive nothing, so it only sends. A
        // subscriber always asks for audio and asks for video only when isVideo. Example: a
        // subscriber with isVideo false gives OfferToReceiveAudio "true" and OfferToReceiveVideo
        // "false".
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(isSubscriber)));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(isSubscriber && isVideo)));
        // From here on, pcObserver receives candidates, ICE state and remote streams.
        peerConnection = factory.createPeerConnection(servers, pcObserver);
        // The stream is added only if startLocalStream ran before this call. A stream built
        // afterwards is not attached by this class.
        if (localStream != null) {
            peerConnection.addStream(localStream);
        }
    }

    /**
     * Builds the local audio track, and for a video call with a camera the video track, which is
     * emitted as "localStream".
     */
    public void startLocalStream(boolean isVideo) {
        // The stream and track ids are fixed strings, so every instance uses the same labels.
        localStream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        localStream.addTrack(localAudioTrack);
        // Without a capturer, even a video call publishes audio only, and no "localStream" event
        // is emitted.
        if (isVideo && videoCapturer != null) {
            videoSource = factory.createVideoSource(videoCapturer);
            // videoSource is assigned first because startVideoSource does nothing while it is
            // null.
            startVideoSource();
            VideoTrack localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            localStream.addTrack(localVideoTrack);
            emit("localStream", localVideoTrack);
        }
    }

    /**
     * The result arrives in sdpObserver.onCreateSuccess. This method and the next two throw if
     * called before createPeerConnection or after close, because peerConnection is then null.
     */
    public void createOffer() {
        peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
    }

    public void createAnswer() {
        peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
    }

    /**
     * Whether the remote SDP was applied is only logged, by sdpObserver.
     */
    public void setRemoteDescription(SessionDescription sdp) {
        peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    public void switchCamera() {
        // Only camera capturers can switch. The null handler means the outcome is not reported.
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    /**
     * Starts capture only when a capturer and a source exist and capture is stopped, using the
     * configured width, height and frame rate. It also resumes capture after stopVideoSource.
     */
    public void startVideoSource() {
        if (videoCapturer != null && videoSource != null && videoCapturerStopped) {
            videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                    peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
            videoCapturerStopped = false;
        }
    }

    /**
     * Stops only a running capture, so calling it twice, or before any start, does nothing.
     */
    public void stopVideoSource() {
        if (videoCapturer != null && !videoCapturerStopped) {
            videoCapturer.stopCapture();
            videoCapturerStopped = true;
        }
    }

    /**
     * Mutes or unmutes by enabling the local audio track. It does nothing before startLocalStream
     * or after close.
     */
    public void setAudioEnabled(boolean enable) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Teardown finishes before the callback, which is called synchronously on the caller's thread.
     */
    public void close(GenericCallbacks callbacks) {
        closeInternal();
        callbacks.onSuccess();
    }

    /**
     * Same teardown as close; Call uses it to drop every handle before joining the call again.
     */
    public void closeForReconnect(GenericCallbacks callbacks) {
        closeInternal();
        callbacks.onSuccess();
    }

    /**
     * Disposes the peer connection first, stops capture before disposing the capturer, then
     * disposes the sources, and disposes the factory last, after everything built from it. Each
     * handle is nulled, so a second call does nothing.
     */
    private void closeInternal() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        stopVideoSource();
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        // Nulling the stream keeps a later createPeerConnection from adding it, and nulling the
        // track makes setAudioEnabled do nothing.
        localAudioTrack = null;
        localStream = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * One observer serves both creating and applying descriptions. The creation callbacks emit and
     * apply; the setting callbacks only log.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            JSONObject json = new JSONObject();
            try {
                // canonicalForm gives the lowercase type name, such as offer or answer.
                json.put("type", sdp.type.canonicalForm());
                json.put("sdp", sdp.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent before the description is applied, so the SDP leaves ahead of its candidates.
            emit("localSdp", json);
            // Passing this sends the result of applying the description to onSetSuccess or
            // onSetFailure.
            peerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            Lg.d(TAG, "SDP set, isSubscriber: " + isSubscriber);
        }

        @Override
        public void onCreateFailure(String error) {
            Lg.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Lg.e(TAG, "setSDP error: " + error);
        }
    };

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            JSONObject json = new JSONObject();
            try {
                // The keys match the fields of the WebRTC RTCIceCandidateInit dictionary.
                json.put("candidate", candidate.sdp);
                json.put("sdpMid", candidate.sdpMid);
                json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            emit("iceCandidate", json);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Lg.d(TAG, "ICE state: " + newState + " isSubscriber: " + isSubscriber);
            // Only these four states emit an event; others, such as NEW, CHECKING and COMPLETED,
            // are only logged. Each event carries isSubscriber, so one listener can tell a
            // publisher's state from a subscriber's.
            switch (newState) {
                case CONNECTED:
                    emit("iceConnected", isSubscriber);
                    break;
                case DISCONNECTED:
                    emit("iceDisconnected", isSubscriber);
                    break;
                case FAILED:
                    emit("iceFailed", isSubscriber);
                    break;
                case CLOSED:
                    emit("iceClosed", isSubscriber);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Only a stream with a video track is reported, since listeners use the track at once.
            if (!stream.videoTracks.isEmpty()) {
                // Only the first video track is passed on.
                emit("remoteStream", stream.videoTracks.get(0));
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // No argument is sent, so listeners cannot tell which stream went away.
            emit("removeRemoteStream");
        }
    };
}
