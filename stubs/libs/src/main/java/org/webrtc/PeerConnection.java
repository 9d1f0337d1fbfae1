// Stand-in for the WebRTC media engine (org.webrtc): no real media, written for the app's own callers.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback engine: offers and answers are SDP texts built from the local tracks and the
 * constraints, one host candidate follows each local description, ICE goes connected once both
 * descriptions are set, and a remote offer brings a remote stream with one audio and one video
 * track. Observers are called on the caller's thread.
 */
public class PeerConnection {
    /**
     * WebRTC's own enum also has a COMPLETED state, which this one lacks, so a connection here
     * never reports COMPLETED after CONNECTED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * WebRTC's observer has further callbacks, such as signaling, gathering and renegotiation
     * changes; this one has only these four.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final List<PeerConnection> open = new CopyOnWriteArrayList<>();
    private Observer observer;
    private MediaStream localStream;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        open.add(this);
    }

    /** Stand-in hook for a run: moves the ICE state of every open connection, as a network change would. */
    public static void changeIceStateOfAll(IceConnectionState state) {
        for (PeerConnection pc : open) {
            pc.setIceState(state);
        }
    }

    public boolean addStream(MediaStream stream) {
        localStream = stream;
        return true;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean audio = localStream != null && !localStream.audioTracks.isEmpty();
        boolean video = localStream != null && !localStream.videoTracks.isEmpty();
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER,
                audio, wants(constraints, "OfferToReceiveAudio"), video, wants(constraints, "OfferToReceiveVideo")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        boolean audio = remoteDescription.description.contains("m=audio");
        boolean video = remoteDescription.description.contains("m=video");
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER,
                audio && localStream != null && !localStream.audioTracks.isEmpty(), audio,
                video && localStream != null && !localStream.videoTracks.isEmpty(), video));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        String mid = sdp.description.contains("m=audio") ? "audio" : "video";
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectWhenNegotiated();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER && localDescription == null) {
            sdpObserver.onSetFailure("Answer without a local offer");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        // Only a remote offer raises onAddStream here, whatever media lines it holds; WebRTC
        // raises it for a remote answer that carries streams too, with tracks that follow the SDP.
        if (sdp.type == SessionDescription.Type.OFFER) {
            MediaStream remote = new MediaStream();
            remote.addTrack(new AudioTrack());
            remote.addTrack(new VideoTrack());
            observer.onAddStream(remote);
        }
        connectWhenNegotiated();
    }

    public void dispose() {
        open.remove(this);
        iceState = IceConnectionState.CLOSED;
        observer = null;
    }

    private void connectWhenNegotiated() {
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        if (observer != null) {
            observer.onIceConnectionChange(state);
        }
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return Boolean.parseBoolean(pair.getValue());
            }
        }
        return false;
    }

    private static SessionDescription describe(SessionDescription.Type type,
                                               boolean sendAudio, boolean receiveAudio, boolean sendVideo, boolean receiveVideo) {
        // These texts hold no ice-ufrag, ice-pwd or fingerprint lines, which WebRTC's own offers
        // and answers carry.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        media(sdp, "audio", "111 opus/48000/2", sendAudio, receiveAudio);
        media(sdp, "video", "96 VP8/90000", sendVideo, receiveVideo);
        return new SessionDescription(type, sdp.toString());
    }

    private static void media(StringBuilder sdp, String kind, String codec, boolean send, boolean receive) {
        if (!send && !receive) return;
        String direction = send ? (receive ? "sendrecv" : "sendonly") : "recvonly";
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(codec, 0, codec.indexOf(' '))
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(direction)
                .append("\r\na=rtpmap:").append(codec).append("\r\n");
    }
}
