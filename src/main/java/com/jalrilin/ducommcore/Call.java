/*
 * Runs one media call as an event emitter that wraps one outgoing peer connection for the local
 * stream and one incoming peer connection per remote feed. The constructor builds the publisher
 * handle and its capture settings right away. Callers then supply ICE servers, start the local
 * stream and feed remote SDP back in. Remote offers create subscriber handles, each stored by feed
 * id. Every SDP, ICE and stream event from these handles is re-emitted on this object, tagged
 * "publisher" or "subscriber", so a single listener can relay all of them to signalling. When the
 * last remote stream goes away, or when a close method is called, the connections are closed,
 * guarded by a shared closed flag.
 */
package com.jalrilin.ducommcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.model.DuCommMediaConstraints;
import com.jalrilin.ducommcore.model.PeerConnectionParameters;
import com.jalrilin.ducommcore.model.UserStream;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.socket.emitter.Emitter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

public class Call extends Emitter {
    private String TAG = "CallClass";
    private String callType;
    private String callId;
    private String callee;
    private String sessionId;
    private int videoResolutionWidth;
    private int videoResolutionHeight;
    //On Android, set videoFps = 25
    private int videoFps = 25;
    /**
     * Chooses whether the publisher sends video and whether subscribers and peer connections
     * handle video.
     */
    private boolean isVideoCall;
    private static Intent mediaProjectionPermissionResultData;
    private static int mediaProjectionPermissionResultCode;
    /**
     * The same object as this; the listeners registered in getPublisherHandle and
     * createSubscriberHandle emit through it.
     */
    private Call call;
    private EglBase rootEglContext;
    private Context context;
    private String referenceId;
    /**
     * Shared guard for close and closePublisherAndSubscriber: whichever runs first sets it, and
     * the other then returns at once.
     */
    private boolean isClosed = false;
    private boolean isSocketConnected = false;
    private boolean isCallDisposed = false;


    /**
     * Goes up by one on each remoteStream event and down by one in destroyRemoteHandle for a known
     * handle; reaching zero there closes the call.
     */
    private int remotePeerCount = 0;
    private static String CONNECTING = "connecting";
    private static String CONNECTED = "connected";
    private static String CLOSED = "closed";

    /**
     * Moves to CONNECTED on the first remote stream and to CLOSED only when the publisher reports
     * a successful close.
     */
    private String callStatus = CONNECTING;
    /**
     * Saved by createPeerConnection and reused for every subscriber connection, so subscribers
     * created before that call get the value held then, which starts as null.
     */
    private JSONArray turnCredentials;
    private boolean screencaptureEnabled = false;
    /**
     * Keyed by the numeric feedId of each remote feed; written and removed under this object's
     * lock in createSubscriberHandle and destroyRemoteHandle.
     */
    private HashMap<BigInteger, PeerConnectionClient> subscriberHandles = new HashMap<>();
    private PeerConnectionClient publisherHandle;


    /**
     * Order matters: context must be set before setCameraResolution reads the preference, and the
     * resolution fields must be filled before getPublisherHandle copies them into the publisher
     * parameters.
     */
    public Call(String callId, String callType, boolean isVideoCall, EglBase rootEglContext, Context context) {
        this.callId = callId;
        this.call = this;
        this.callType = callType;
        this.isVideoCall = isVideoCall;
        this.rootEglContext = rootEglContext;
        this.context = context;
        setCameraResolution();
        publisherHandle = getPublisherHandle();
    }

    /**
     * Leaves callId null, so the ICE events emitted before setCallId carry a null id.
     */
    public Call(String callType, boolean isVideoCall, EglBase rootEglContext,Context context) {
        this(null, callType, isVideoCall, rootEglContext,context);
    }



    public String getCallId() {
        return callId;
    }

    /**
     * ICE events read callId and referenceId when they fire, not when the handle was built, so
     * changes made here show up in later events.
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getCallType() {
        return callType;
    }

    public boolean getIsVideoCall(){
        return isVideoCall;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }
    /**
     * The resulting offer comes back through the publisher's localSdp listener and is emitted as a
     * "localSdp" event tagged "publisher".
     */
    public void createPublisherOffer() {
        publisherHandle.createOffer();
    }

    /**
     * Expects an object with "sdp" and "type" strings, e.g. type "answer". A missing key is only
     * printed, and the publisher's remote description is then left unset.
     */
    public void handlePublisherRemoteJsep(JSONObject jsepMessage) {
        try {
            String doc = jsepMessage.getString("sdp");
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsepMessage.getString("type"));
            SessionDescription sdp = new SessionDescription(type, doc);
            publisherHandle.setRemoteDescription(sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sending-side connection. Audio goes out, and video goes out only on video calls.
     * The parameters carry the resolution fields, the fixed frame rate, VP8 and OPUS. Publisher
     * events carry no handleId, which lets the listener tell them apart from subscriber events.
     */
    private PeerConnectionClient getPublisherHandle() {
        DuCommMediaConstraints mediaConstraints = new DuCommMediaConstraints();
        mediaConstraints.sendAudio = true;
        if (isVideoCall) {
            mediaConstraints.sendVideo = true;
        } else {
            mediaConstraints.sendVideo = false;
        }
        mediaConstraints.receiveAudio = false;
        mediaConstraints.receiveVideo = false;
        PeerConnectionClient peerConnectionClient = new PeerConnectionClient(rootEglContext);
        boolean videoCallEnabled = true;
        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(
                videoCallEnabled,
                false,
                false,
                    videoResolutionWidth,
                    videoResolutionHeight,
                    videoFps,
                128,
                "VP8",
                false,
                true,
                128,
                "OPUS",
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                null,
                false

        );
        // Listeners are attached right after the factory is built and before any offer or
        // connection exists, so no early event is lost.
        peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, false);
        peerConnectionClient.on("localStream", args -> call.emit("localStream", args));

        // Wraps the local description as {handleType: "publisher", jsep: ...} before re-emitting
        // it.
        peerConnectionClient.on("localSdp", args -> {
            JSONObject localSdp = (JSONObject) args[0];
            JSONObject localSdpObject = new JSONObject();
            try {
                localSdpObject.put("handleType", "publisher");
                localSdpObject.put("jsep",localSdp);
                call.emit("localSdp", localSdpObject);
                Log.d(TAG, "localSdp"+localSdpObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        peerConnectionClient.on("iceCandidate", args -> {
            JSONObject candidateObject = (JSONObject) args[0];
            Log.d(TAG, "iceCandidate"+candidateObject);
            JSONObject candidateJson = new JSONObject();
            try {
                candidateJson.put("handleType","publisher");
                candidateJson.put("candidate",candidateObject);
                call.emit("iceCandidate",candidateJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Each ICE listener expects args[0] to be a boolean isSubscriber and forwards it together
        // with the call and reference ids.
        peerConnectionClient.on("iceConnected", args -> {
            boolean isSubscriber = (boolean) args[0];
            Lg.d(TAG, "ICE_CONNECTED isSubscriber: " + isSubscriber);
            call.emit("callIceConnected", callId, referenceId, isSubscriber);
        });
        peerConnectionClient.on("iceDisconnected", args -> {
            boolean isSubscriber = (boolean) args[0];
            Lg.d(TAG, "ICE_DISCONNECTED: " + isSubscriber);
            call.emit("callIceDisconnected", callId, referenceId, isSubscriber);
        });
        peerConnectionClient.on("iceFailed", args -> {
            boolean isSubscriber = (boolean) args[0];
            Lg.d(TAG, "ICE_FAILED isSubscriber: " + isSubscriber);
            call.emit("callIceFailed", callId, referenceId, isSubscriber);
        });
        // A closed ICE connection is reported under the same "callIceFailed" event name as a
        // failure.
        peerConnectionClient.on("iceClosed", args -> {
            boolean isSubscriber = (boolean) args[0];
            Lg.d(TAG, "ICE_CLOSED isSubscriber: " + isSubscriber);
            call.emit("callIceFailed", callId, referenceId, isSubscriber);
        });
        videoCallEnabled = peerConnectionParameters.videoCallEnabled;
        // The camera capturer is chosen once, while the handle is built; a device with no usable
        // camera yields null here.
        peerConnectionClient.setVideoCapturer(createVideoCapturer());

        return peerConnectionClient;
    }

    /**
     * Must run before start and before any remote offer, because createSubscriberHandle reuses the
     * servers stored here.
     */
    public void createPeerConnection(JSONArray iceServers) {
        turnCredentials = iceServers;
        publisherHandle.createPeerConnection(iceServers, isVideoCall);
    }


    /**
     * With false, the Camera1 enumerator delivers frames as byte buffers rather than as textures.
     */
    private boolean captureToTexture() {
        return false;
    }

    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        Lg.d(TAG, "Creating capturer using camera1 API.");
        videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
       if (videoCapturer == null) {
            Lg.d(TAG,"Failed to open camera");
            return null;

        }
        return videoCapturer;
    }
    /**
     * Maps the stored setting "0" to "4" onto five sizes. For example, "3" gives resolution 3,
     * which gives 1920x1080. Any other string leaves resolution at -1 and falls to the 1280x720
     * default.
     */
    private void setCameraResolution(){
        int resolution = -1;
        String cameraResolutionSettingsPref = P.getCameraResolutionSettingsPref(context);
        switch (cameraResolutionSettingsPref) {
            case "0":
                resolution = 0;
                break;
            case "1":
                resolution = 1;
                break;
            case "2":
                resolution = 2;
                break;
            case "3":
                resolution = 3;
                break;
            case "4":
                resolution = 4;
                break;
        }
        switch (resolution) {
            case 0:
                videoResolutionWidth = 640;
                videoResolutionHeight = 360;
                break;
            case 1:
                videoResolutionWidth = 960;
                videoResolutionHeight = 540;
                break;
            case 2:
                videoResolutionWidth = 1280;
                videoResolutionHeight = 720;
                break;

            case 3:
                videoResolutionWidth = 1920;
                videoResolutionHeight = 1080;
                break;

            case 4:
                videoResolutionWidth = 3840;
                videoResolutionHeight = 2160;
                break;
            default:
                videoResolutionWidth = 1280;
                videoResolutionHeight = 720;

        }
    }

    private VideoCapturer createScreenCapturer() {
        if (mediaProjectionPermissionResultCode != Activity.RESULT_OK) {
            Lg.d(TAG, "User didn't give permission to capture the screen.");
            return null;
        }
        return new ScreenCapturerAndroid(
                mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Lg.d(TAG, "User revoked permission to capture the screen.");
            }
        });
    }

    /**
     * Makes two passes over the devices: front-facing cameras first, then all the rest. The first
     * capturer that is created wins, and null means no device gave one.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        Lg.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Lg.d(TAG, "Creating front facing camera capturer device name: " + deviceName);
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        Lg.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {

                Lg.d(TAG, "Creating other camera capturer device name: " + deviceName);
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Handles a remote offer: the message must hold "username", a numeric "feedId" and a "jsep"
     * object. The feed id becomes the BigInteger key, and a non-numeric id makes the BigInteger
     * constructor throw before anything is built. The remote offer is set and then answered; the
     * answer comes back through localSdp tagged with the handleId.
     */
    public void createSubscriberHandle(JSONObject jsepMessage) {
        JSONObject handleObject = new JSONObject();
        String username = U.getStringJ(jsepMessage, "username");
        String id = U.getStringJ(jsepMessage, "feedId");
        final BigInteger handleId = new BigInteger(id);
        try {
            handleObject.put("username", username);
            handleObject.put("feedId", handleId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        DuCommMediaConstraints mediaConstraints = new DuCommMediaConstraints();
        mediaConstraints.sendAudio = false;
        mediaConstraints.sendVideo = false;
        if (isVideoCall) {
            mediaConstraints.receiveVideo = true;
        } else {
            mediaConstraints.receiveVideo = false;
        }

        mediaConstraints.receiveAudio = true;

        // Subscriber parameters set the receive-side bitrate figures (1700 video, 32 audio) and
        // pass true as the final flag and as the factory's third argument, where the publisher
        // passes false.
        PeerConnectionClient peerConnectionClient = new PeerConnectionClient(rootEglContext);
        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(
                true,
                false,
                false,
                videoResolutionWidth,
                videoResolutionHeight,
                videoFps,
                        1700,
                "VP8",
                false,
                true,
                32,
                "OPUS",
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                null,
                true

        );
        peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters,true);
        // Wraps the incoming video track with the username and feedId so the app can tell which
        // feed it belongs to.
        peerConnectionClient.on("remoteStream", args -> {
            remotePeerCount += 1;
            callStatus = CONNECTED;
            VideoTrack videoTrack = (VideoTrack) args[0];
            UserStream ustream = new UserStream(videoTrack, handleObject);
            args = new Object[]{ustream};
            call.emit("remoteStream", args);

        });
        peerConnectionClient.on("localSdp", args -> {
            Log.d(TAG, "Got Local SDP for subscriber");
            JSONObject localSdp = (JSONObject) args[0];
            JSONObject localSdpObject = new JSONObject();
            try {
                localSdpObject.put("handleId", handleId);
                localSdpObject.put("handleType", "subscriber");
                localSdpObject.put("jsep",localSdp);
                call.emit("localSdp", localSdpObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        peerConnectionClient.on("iceCandidate", args -> {
            JSONObject candidate = (JSONObject) args[0];
            JSONObject candidateObject = new JSONObject();
            try {
                candidateObject.put("handleId", handleId);
                candidateObject.put("handleType","subscriber");
                candidateObject.put("candidate", candidate);
                call.emit("iceCandidate", candidateObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // The remote side ending this feed tears down only this handle, by way of
        // destroyRemoteHandle.
        peerConnectionClient.on("removeRemoteStream", args -> {
            Lg.d(TAG, "removeRemoteStream");
            destroyRemoteHandle(handleId);
        });

        peerConnectionClient.createPeerConnection(turnCredentials, isVideoCall);
        // Registered before the remote description is set, so a removeRemoteStream fired during
        // negotiation can already find the handle in the map.
        synchronized (this){
        subscriberHandles.put(handleId, peerConnectionClient);}
        JSONObject jsepObject = U.getJSONObjectJ(jsepMessage, "jsep");
        String jsepString = U.getStringJ(jsepObject, "sdp");
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(U.getStringJ(jsepObject, "type"));
        SessionDescription sdp = new SessionDescription(type, jsepString);
        peerConnectionClient.setRemoteDescription(sdp);
        peerConnectionClient.createAnswer();
    }


    /**
     * An unknown id returns without touching the count. For a known id, the map entry is removed
     * only when the close succeeds, but the count drops at once and "removeRemoteStream" is
     * emitted either way.
     */
    public synchronized void  destroyRemoteHandle(BigInteger handleId) {
        PeerConnectionClient peerConnectionClient = subscriberHandles.get(handleId);
        if(null == peerConnectionClient){
            return;
        }
        peerConnectionClient.close(new GenericCallbacks() {
            @Override
            public void onSuccess(Object... obj) {
                subscriberHandles.remove(handleId);
            }
            @Override
            public void onError(String error) {
            }
        });

        remotePeerCount -= 1;
        Log.d(TAG, "Remote Count: " + remotePeerCount);
        emit("removeRemoteStream", handleId);
        // Example: two feeds in a group call; the first removal leaves 1, and the second leaves 0
        // and starts a 60000 ms (one minute) timer before close. Non-group calls close at once.
        if (remotePeerCount == 0) {
            if (callType.equals("group")) {
                final Timer closeTimer = new Timer();
                closeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the timer inside its own task ends its background thread once
                        // this single run is done.
                        closeTimer.cancel();
                        Log.d(TAG,"group call closed");
                        close();
                    }
                }, 60000);
            } else {
                close();
            }
        }
    }

    /**
     * The local stream starts before the event, so listeners reacting to "join" or "start" already
     * have local media running.
     */
    public void start(boolean isJoin) {
        publisherHandle.startLocalStream(isVideoCall);
        if (isJoin) {
            emit("join");
        } else {
            emit("start");
        }
    }

    /**
     * Repeat calls do nothing. The "closed" event and the CLOSED status come only from a
     * successful publisher close; a failed close emits nothing.
     */
    public void close() {
        if (isClosed) return;
        isClosed = true;
        Lg.d(TAG, "call id");
        // A copy is walked, because each synchronous onSuccess below removes from the map.
        for (final PeerConnectionClient subscribeHandle : new HashMap<>(this.subscriberHandles).values()) {
            subscribeHandle.close(new GenericCallbacks() {
                @Override
                public void onSuccess(Object... obj) {
                    subscriberHandles.values().remove(subscribeHandle);
                }
                @Override
                public void onError(String error) {
                }
            });
        }
        publisherHandle.close(new GenericCallbacks() {
            @Override
            public void onSuccess(Object... obj) {
                callStatus = CLOSED;
                emit(CLOSED);
            }
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Closes everything without emitting "closed" and reports through callbacks.onSuccess once the
     * publisher and every subscriber present at the start have finished. Failures count as
     * finished too, so onError is never called. Because isClosed is set here, a later close()
     * returns at once.
     */
    public void closePublisherAndSubscriber(final GenericCallbacks callbacks) {
        if (isClosed){
            Lg.d(TAG,"already close");
            return;
        }
        isClosed = true;
        Lg.d(TAG,"Close Publisher and Subscriber method call");
        // Taken once at entry, so subscribers added after this point are not waited for.
        final int totalSubscriber = subscriberHandles.size();
        // Shared across all subscribers so the total can be reached
        final int[] numberOfSubscriberClosed = {0};
        final boolean[] isPublisherClosed = {false};
        // With no subscribers, the publisher's own callback sees 0 == 0 and reports success by
        // itself.
        publisherHandle.closeForReconnect(new GenericCallbacks() {
            @Override
            public void onSuccess(Object... obj) {
                isPublisherClosed[0] = true;
                if (totalSubscriber == numberOfSubscriberClosed[0]) {
                    callbacks.onSuccess();
                }
                Lg.d(TAG,"closePublisherAndSubscriber close Publisher Successfully");
            }

            @Override
            public void onError(String error) {
                isPublisherClosed[0] = true;
                if (totalSubscriber == numberOfSubscriberClosed[0]) {
                    callbacks.onSuccess();
                }
                Lg.d(TAG,"closePublisherAndSubscriber close Publisher error");
            }
        });

        // Example with two subscribers: if the publisher finishes first, its check sees 0 of 2;
        // the second subscriber to finish then sees 2 of 2 with the publisher closed and reports
        // success. Whichever side finishes last makes the call.
        for (BigInteger key : new HashMap<>(subscriberHandles).keySet()) {
            PeerConnectionClient subscriber = subscriberHandles.get(key);
            if (subscriber != null) {
                subscriber.closeForReconnect(new GenericCallbacks() {
                    @Override
                    public void onSuccess(Object... obj) {
                        subscriberHandles.remove(key);
                        numberOfSubscriberClosed[0] += 1;
                        if (totalSubscriber == numberOfSubscriberClosed[0] && isPublisherClosed[0]) {
                                callbacks.onSuccess();
                        }
                        Lg.d(TAG,"closePublisherAndSubscriber close Subscriber Successfully");
                    }

                    @Override
                    public void onError(String error) {
                        numberOfSubscriberClosed[0] += 1;
                        if (totalSubscriber == numberOfSubscriberClosed[0] && isPublisherClosed[0]) {
                            callbacks.onSuccess();
                        }
                        Lg.d(TAG,"closePublisherAndSubscriber close Subscriber Error");
                    }
                });
            } else {
                // A key whose handle has vanished from the map meanwhile counts as closed straight
                // away.
                numberOfSubscriberClosed[0] += 1;
                if (totalSubscriber == numberOfSubscriberClosed[0] && isPublisherClosed[0]) {
                    callbacks.onSuccess();
                }
            }
        }
    }

    /**
     * These controls act only on the publisher's local camera and microphone; subscriber
     * connections are left as they are.
     */
    public void cameraSwitch() {
        publisherHandle.switchCamera();
    }

    public void startVideoCamera() {
        publisherHandle.startVideoSource();
    }
    public void stopVideoCamera() {
        publisherHandle.stopVideoSource();
    }

    public void microphoneEnabled(boolean microphoneOn){
        publisherHandle.setAudioEnabled(microphoneOn);
    }

    public boolean isSocketConnected() {
        return isSocketConnected;
    }

    /**
     * Only stored here; nothing in this class reads it except the matching getter.
     */
    public void setSocketConnected(boolean socketConnected) {
        isSocketConnected = socketConnected;
    }

    public boolean isCallDisposed() {
        return isCallDisposed;
    }

    public void setCallDisposed(boolean callDisposed) {
        isCallDisposed = callDisposed;
    }

}
