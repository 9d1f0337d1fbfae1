/*
 * Runs the in-call screen for a WebRTC audio or video call, either one-to-one or group. onCreate
 * reads the call fields from the launch intent, or from the map saved by saveExtrasToPref when
 * reopened from the notification, and then creates, joins or looks up a Call through CallService
 * and registers Emitter listeners on it. Those listeners route local and remote VideoTracks either
 * to two SurfaceViewRenderers through proxy sinks or into a RecyclerView list. The same listeners
 * move currentState through rtcConnecting, rtcRinging and rtcConnected, which drives the tones,
 * the status text and a one-second timer on the shared Handler. Each timer tick also samples
 * traffic counters to choose a simulcast level. Leaving the screen hands the call to a
 * notification service, enters picture-in-picture, or ends the call.
 */
package net.brivonor.dial.activity;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalrilin.ducommcore.Call;
import com.jalrilin.ducommcore.CallService;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.eventbus.GsmEvent;
import com.jalrilin.ducommcore.helpers.CallHistoryDatabaseHelper;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.model.UserStream;
import com.jalrilin.ducommcore.service.WebRtcNotificationService;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.D;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.socket.emitter.Emitter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.AudioManagerHelper;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.remotevideorecycler.RecyclerViewAdapter;
import net.brivonor.dial.remotevideorecycler.RemoteVideoDataModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class RtcActivity extends BaseActivity {
    private static final String TAG = "RtcActivityClass";
    /**
     * Both views come from the layout but are initialized only for one-to-one threads; disconnect
     * and onClosed release them and set them to null.
     */
    private SurfaceViewRenderer fullScreenRenderer, topSmallRenderer;
    /**
     * Stays the callback of whichever VideoRenderer sits on the full-screen remote track; moving
     * its target between the two renderers changes where remote video draws without touching the
     * track.
     */
    private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    /**
     * Wrapper around remoteProxyRenderer that is currently added to the full-screen remote track;
     * swapRecyclerToFullscreen removes it from the old track before building a new one for the
     * promoted feed.
     */
    private VideoRenderer remoteVideoRenderer;
    /**
     * Receives local camera frames in strip mode and forwards them to the renderer chosen by
     * setLocalStreamSwappedToSmallRenderer; finishCall sets it to null after disconnect.
     */
    private ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    /**
     * One EGL context shared by both renderers and the recycler adapter, so it must exist before
     * any of them is set up, and disconnect releases it last.
     */
    private EglBase rootEglBase;
    /**
     * Feed id of the remote stream shown full screen; it stays null until onRemoteStream gets its
     * first stream, which then takes the full screen instead of a thumbnail.
     */
    private BigInteger fullScreenFeedId = null;
    /**
     * Username paired with fullScreenFeedId; onRemoteStream compares against it so that a
     * returning user goes back to full screen.
     */
    private String fullScreenUsername;
    /**
     * True from initCall until onDestroy; the Emitter listeners check it before touching views or
     * lists, because they can fire after the screen is gone.
     */
    private boolean isRtcActivityAlive = false;
    private boolean isMicrophoneEnabled = true;
    private boolean isFrontCamera = true, isSpeakerPhone = false;
    private Call call;
    /**
     * True for group threads, where every stream, local included, becomes a tile in a two-column
     * grid; false keeps the one-to-one layout with a full-screen renderer and a horizontal
     * thumbnail strip.
     */
    private boolean isTilesView = false;
    private boolean isTileButton = true;
    /**
     * isTimerRunning keeps startTimer from posting runnableTimer twice. isBackPressed and
     * isOnPause are written into the saved map, and isBackPressed also makes
     * startWebRtcNotificationService stop the timer and finish.
     */
    private boolean isTimerRunning = false, isBackPressed = false, isOnPause = false;

    /**
     * True when local video draws in the small renderer and remote video fills the screen.
     */
    private boolean isLocalStreamSwappedToSmallRenderer = false;
    /**
     * Call phase as text: rtcNone, rtcConnecting, rtcRinging, rtcConnected or rtcDisConnected.
     * runnableTimer reads it each second to show talk time or to hang up an unanswered call, and
     * saveExtrasToPref stores it for replay.
     */
    private String currentState = "rtcNone";
    /**
     * Text shown by runnableStatus, followed by zero to three dots that cycle with statusDot.
     */
    private String statusString = "Connecting";
    private int statusDot = 0;
    /**
     * Seconds counted by runnableTimer, reset to 0 by every state change and by stopTimer;
     * duration holds the last value reached while connected, and that value goes into call
     * history.
     */
    private long talkTime = 0;
    private long duration = 0;
    /**
     * Number of tiles counted for the group layout. updateRemoteVideos, removePreviouslyConnected,
     * removeRemoteVideos and removeAllRemoteVideos adjust it, and setGroupTileHeight divides the
     * screen height by it.
     */
    private int totalStream = 0;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; runnableTimer and runnableStatus both run there.
     */
    private Handler handler = new Handler();
    /**
     * The same list object is handed to the adapter in setRecyclerView, so entries added or
     * removed here show up after a notify call.
     */
    private ArrayList<RemoteVideoDataModel> remoteVideoDataModelArrayList;
    private RecyclerViewAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    /**
     * Every VideoTrack seen so far, keyed by feed id, including the local track under the fixed id
     * built in onLocalStream; looked up when a feed moves into full screen.
     */
    private HashMap<BigInteger, VideoTrack> allVideoTrack;

    private String calleeName;
    private String calleeUsername;
    private String callerUsername;
    private String userStr;
    private String callerName;
    private String callInOrOut;
    private String callId;
    /**
     * These default to the text "null" rather than a null reference, and getAllStringExtraData
     * puts that text back when the intent gives an empty name.
     */
    private String threadId = "null";
    private String threadType = "null";
    private String threadName = "null";
    private boolean isVideoCall = false;
    private String myUserName;

    private Context context;
    private PhoneNumberUtil phoneUtil;

    RendererCommon.ScalingType scalingType = null;


    // Set when the activity leaves picture-in-picture mode.
    private boolean mBackStackLost = false;
    /**
     * True when relaunched from the call notification; the fields are then restored by
     * getExtrasFromPref and the running Call is looked up instead of created or joined.
     */
    private boolean fromNotification = false;

    /**
     * Launching intent, copied as extras into VideoCallExitDialogActivity when a video call is
     * left without picture-in-picture.
     */
    private Intent rtcIntent;

    /**
     * Set once by finishCall. After that, finishCall returns at once, and onPause no longer starts
     * the notification or picture-in-picture.
     */
    private boolean callDisconnected = false;

    private PulsatorLayout mPulsator;
    /**
     * Taken from the new Call for outgoing calls or from the saved map; getCallFromHash falls back
     * to it when callId is empty.
     */
    private String referenceId = "null";

    /**
     * Rejoin bookkeeping used by reJoin: the attempts made so far, the attempt limit, and the base
     * wait in milliseconds before each attempt.
     */
    private int reJoinTry = 0;
    private int rejoinMaxTry = 5;
    private int rejoinWaitForServer = 10 * 1000;
    /**
     * isReJoinEnabled is set by onIceFailed and cleared by either join result or by a rejoin.
     * pcConnectedOnce stays false until the first ICE connection, so a call that never connected
     * is not rejoined.
     */
    private boolean isReJoinEnabled = false, pcConnectedOnce = false;
    /**
     * Reference id of the last failure that started a rejoin, so repeated ICE failures for the
     * same reference start only one.
     */
    private String pcFailedReferenceId = "null";
    /**
     * Set when closePublisherAndSubscriber reports success in stopCallObj; reJoin waits for it
     * before joining again.
     */
    private boolean isCloseAllPc = false;

    /*Picture in Picture Mode Related*/
    private boolean isInPipMode = false;
    /**
     * Height from Configuration.screenHeightDp while in picture-in-picture, in dp, used by
     * getCurrentScreenHeight; defaultScreenSize caches the first pixel height measured.
     */
    private int inPipScreenHeight = 0;
    private int defaultScreenSize = 0;
    /**
     * Shows the signal icon chosen by updateSignalStrengthInUi.
     */
    ImageView ivSimulcastRequest;
    /**
     * Audio-only overlay with the profile image. It is shown for audio calls, when the user turns
     * video off, or when a group audio call has no tiles.
     */
    View vAudioUi;


    /*Simulcast Related*/
    private int simulcastLevel = 0;
    /**
     * simulcastLevel is the last level sent, from 0 to 2; simulcastTimeInterVal counts timer ticks
     * so that quality is judged only every 20 ticks.
     */
    private int simulcastTimeInterVal = 0;


    /*Bandwidth Related*/
    private long previousDataReceived = 0;
    /**
     * Cumulative byte counts from the previous tick; zero means no sample yet, and
     * bandWidthMeasure then skips the difference.
     */
    private long previousDataSent = 0;
    private long previousTotalData = 0;
    /**
     * currentNetSpeed is the latest upload plus download sample in KB per tick;
     * totalNetSpeedOfTenSecond sums samples until networkObserver averages and resets it.
     */
    private float currentNetSpeed = 0;
    private float totalNetSpeedOfTenSecond = 0;
    /**
     * Bytes sent and received by the app between ticks since the call began; updateTalkTime stores
     * this as dataUsed.
     */
    private long totalDataUsesInSingleCall = 0;

    /*Video Scaling*/
    View videoScalingButton;

    /**
     * connectingTone is created anew by each playConnectingTone, while outGoingTone is created
     * only when null; their stop methods release both and set them to null.
     */
    private MediaPlayer connectingTone, outGoingTone;

    private static final int WAKE_LOCK_TIMEOUT = 60 * 240 * 1000; //240 min
    /**
     * Proximity wake lock from configProximitySensor; held for audio calls while the screen is in
     * front, released in onPause and taken again in onResume.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Image key or URL for the audio-call avatar; configProfileData may fill it from the callee's
     * thread image and prefix it to form a URL.
     */
    private String callerPicUrl;

    private TextView tvUserName,tvTimer;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rtc;
    }

    /**
     * Order matters here. The extras must be read before the isVideoCall and threadType checks,
     * the recycler must exist before initCall registers stream listeners, and initCall comes last
     * because its listeners use every view found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets an incoming call wake the screen, show over the lock screen and keep the display on
        // for the whole call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rtcIntent = getIntent();
        myUserName = P.getUserName(RtcActivity.this);
        allVideoTrack = new HashMap<>();
        rootEglBase = EglBase.create();
        fullScreenRenderer = findViewById(R.id.svrRemote);
        topSmallRenderer = findViewById(R.id.svrLocal);
        context = getApplicationContext();
        phoneUtil = PhoneNumberUtil.createInstance(context);
        tvTimer=findViewById(R.id.tvConnectionStatusRtc);
        // Starts the dotted status text at once, so it cycles from the first second.
        startConnectionAnim();

        if (currentState.equals("rtcRinging")) {
            changeConnectionStatus("Ringing");
        } else if (currentState.equals("rtcConnected")) {
            stopConnectionAnim();
        }

        recyclerView = findViewById(R.id.recycler_remote_video);
        ImageView btnSwitchTileView = findViewById(R.id.btnSwitchTileViewRtc);
        ImageView ivVideoToggle = findViewById(R.id.ivToggleVideo);
        vAudioUi = findViewById(R.id.audioUi);
        mPulsator = findViewById(R.id.pulsator);
        tvUserName = findViewById(R.id.tvUserNameOutCall);

        // Fills every call field from the intent, or from the saved map for a notification
        // relaunch; the checks below depend on the isVideoCall and threadType values set here.
        getAllStringExtraData(getIntent());

        if (!isVideoCall) {
            vAudioUi.setVisibility(View.VISIBLE);
            ivVideoToggle.setImageResource(R.drawable.ic_videocam_off_primary_24dp);

        } else {
            ivVideoToggle.setImageResource(R.drawable.ic_video_call);
        }

        // Runs after the extras are read, so that only audio calls take the proximity lock.
        configProximitySensor();

        configProfileData();
        // Only one-to-one threads set up the two SurfaceViewRenderers; group threads show every
        // stream as a tile, and any other type leaves isTilesView false with the renderers
        // uninitialized.
        if (threadType.equals("oneToOne")) {
            initializeFullScreenRender();
            initTopSmallScreen();
            isTilesView = false;

        } else if (threadType.equals("group")) {
            isTilesView = true;

        }
        // The overlay's visibility serves as the video on/off state: showing it stops the camera
        // and redraws the profile, and hiding it starts the camera again. call is assigned by
        // initCall before onCreate returns, so it is set before any click is handled.
        ivVideoToggle.setOnClickListener(v -> {
            if (vAudioUi.getVisibility() != View.VISIBLE) {
                ivVideoToggle.setImageResource(R.drawable.ic_videocam_off_primary_24dp);
                vAudioUi.setVisibility(View.VISIBLE);
                configProfileData();
                call.stopVideoCamera();
            } else {
                ivVideoToggle.setImageResource(R.drawable.ic_video_call);
                vAudioUi.setVisibility(View.GONE);
                call.startVideoCamera();
            }
        });

        initRecycler(isTilesView);
        configActionButtons();

        initCall(threadType, callId, referenceId);


        videoScalingButton = findViewById(R.id.button_call_scaling_mode);
        Lg.d(TAG, "Does this device have picture in picture mode: " + isAvailablePictureInPictureMode());


    }

    /**
     * Runs on an EventBus background thread while registered between onStart and onStop. Only
     * gsmRunning acts, hanging up the call on the UI thread; every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(GsmEvent event) {
        Lg.d(TAG, " Event Got: " + event.getType());
        switch (event.getType()) {
            case "gsmOutgoing":
            case "gsmRinging":
                break;
            case "gsmRunning":
                runOnUiThread(this::callDisConnect);
                break;
            case "gsmIdle":
                break;
        }
    }


    /**
     * Takes values from one of two sources. A notification relaunch restores every field and
     * replays the call state through getExtrasFromPref; otherwise each field comes from its intent
     * extra. fromNotification is read from getIntent() and the rest from the parameter, but
     * onCreate passes getIntent(), so both are the same intent. isVideoCall defaults to true when
     * the extra is missing.
     */
    private void getAllStringExtraData(Intent intent) {

        fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        if (fromNotification) {
            getExtrasFromPref();
        } else {
            threadId = intent.getStringExtra("threadId");
            threadType = intent.getStringExtra("threadType");
            threadName = intent.getStringExtra("name");
            isVideoCall = intent.getBooleanExtra("isVideoCall", true);
            callInOrOut = intent.getStringExtra("call_IO");
            calleeUsername = intent.getStringExtra("callee_username");
            calleeName = intent.getStringExtra("callee_name");
            callerUsername = intent.getStringExtra("callerUsername");
            callerName = intent.getStringExtra("caller_name");
            callId = intent.getStringExtra("callId");
            callerPicUrl = intent.getStringExtra("caller_pic_key");
            userStr = intent.getStringExtra("users_str");
        }
        Lg.d(TAG, "\nthreadId: " + threadId +
                "\nthreadType: " + threadType +
                "\nthreadName: " + threadName +
                "\n isVideoCall: " + isVideoCall +
                "\ncallInOrOut: " + callInOrOut +
                "\ncalleeUsername: " + calleeUsername +
                "\ncalleeName: " + calleeName +
                "\ncallerUsername: " + callerUsername +
                "\ncallerName: " + callerName +
                "\ncallId: " + callId +
                "\ntalkTime: " + talkTime +
                "\ncurrentState: " + currentState +
                "\ncallerPicUrl: " + callerPicUrl
        );

        if (U.isEmpty(threadName)) {
            threadName = "null";
        }
    }

    /**
     * Wires the in-call buttons. End call runs the full hang-up, and camera switch is hidden for
     * audio calls. Speaker and mute flip their flag first and then apply it, so each icon follows
     * its flag.
     */
    private void configActionButtons() {
        View ivCallReject = findViewById(R.id.ibEndCall);
        ivCallReject.setOnClickListener(v -> callDisConnect());

        ImageView ivSwitchCamera = findViewById(R.id.ivSwitchCameraRtc);
        ivSwitchCamera.setVisibility((isVideoCall) ? View.VISIBLE : View.GONE);
        ivSwitchCamera.setOnClickListener(v -> {
            if (isVideoCall) {
                call.cameraSwitch();
                // Only tracks the camera facing here; the switch itself happens inside the Call.
                isFrontCamera = !isFrontCamera;
            }
        });

        ImageView ivSpeaker = findViewById(R.id.ivAddToConference);
        ivSpeaker.setOnClickListener(v -> {
            isSpeakerPhone = !isSpeakerPhone;
            if (isSpeakerPhone) {
                AudioManagerHelper.speakerEnable();
                ivSpeaker.setImageResource(R.drawable.ic_volume_up_white_24dp);
                ivSpeaker.setBackgroundResource(R.drawable.circle_primary);
            } else {
                AudioManagerHelper.speakerDisable();
                ivSpeaker.setImageResource(R.drawable.ic_volume_full);
                ivSpeaker.setBackgroundResource(R.drawable.circle_white );
            }

        });

        ImageView ivMicMute = findViewById(R.id.ivMicMuteRtc);
        ivMicMute.setOnClickListener(v -> {
            isMicrophoneEnabled = !isMicrophoneEnabled;
            // onIceConnected applies the same flag again, so a mute set before the connection is
            // up still holds once media flows.
            call.microphoneEnabled(isMicrophoneEnabled);
            if (isMicrophoneEnabled) {
                ivMicMute.setImageResource(R.drawable.ic_mic);
            } else {
                ivMicMute.setImageResource(R.drawable.ic_mic_mute);
            }
        });

        ivSimulcastRequest = findViewById(R.id.ivSimulcastRequestBtn);
        // After a notification relaunch the speaker and mic flags came from the saved map, so the
        // icons are redrawn to match them rather than left at their defaults.
        if (fromNotification) {
            if (isSpeakerPhone) {
                ivSpeaker.setImageResource(R.drawable.ic_volume_up_white_24dp);
                ivSpeaker.setBackgroundResource(R.drawable.circle_primary);
            } else {
                ivSpeaker.setImageResource(R.drawable.ic_volume_full);
                ivSpeaker.setBackgroundResource(R.drawable.circle_white );
            }

            if (isMicrophoneEnabled) {
                ivMicMute.setImageResource(R.drawable.ic_mic);
            } else {
                ivMicMute.setImageResource(R.drawable.ic_mic_mute);
            }
        }

    }

    /**
     * Gets the Call in one of three ways: by lookup when relaunched from the notification, by
     * joinCall for an incoming call (call_IO equal to "call_IN"), or by createCall for an outgoing
     * one. A null Call finishes the screen; otherwise listeners are attached.
     */
    private void initCall(String type, String callId, String referenceId) {
        boolean isIncomingCall = callInOrOut.equals("call_IN");
        isRtcActivityAlive = true;
        try {
            // Incoming calls start with remote video full screen and local video small. Outgoing
            // calls start with local video full screen until onRemoteStream swaps them.
            setLocalStreamSwappedToSmallRenderer(isIncomingCall);

            if (fromNotification) {
                // The notification is no longer needed, and the timer resumes from the talkTime
                // restored by getExtrasFromPref.
                stopService();
                startTimer();
                Lg.d(TAG, "from notification callId :" + callId + " ReferenceId: " + referenceId);
                call = getCallFromHash(callId, referenceId);

            } else {
                if (isIncomingCall) {
                    call = CallService.getInstance().joinCall(threadId, callId, type, isVideoCall, rootEglBase, context);
                } else {
                    call = CallService.getInstance().createCall(threadId, type, threadName, isVideoCall, rootEglBase, context, calleeUsername,userStr);
                    // Kept so that saveExtrasToPref can store it and getCallFromHash can find this
                    // call again while callId is still empty.
                    this.referenceId = call.getReferenceId();
                    Lg.d(TAG, "CallType: " + type);
                    // The connecting tone and animation start only when the socket is up;
                    // otherwise addEventHandler closes the call.
                    if (call.isSocketConnected()) {
                        connecting();
                    }
                }
            }
            if (call == null) {
                Lg.d(TAG, "Call Object is null");
                finish();
            } else {
                Lg.d(TAG, "Call Object not null event handler added");
                addEventHandler(call, isIncomingCall);
            }

        } catch (Exception e) {
            Lg.d(TAG, "createCall " + e);
            // Only a missing call closes the screen; a call that exists stays so it can be hung up.
            if (call == null) {
                finish();
            }
        }
    }

    /**
     * Registers every listener before start, so no event from the call is missed. A call found
     * from the notification is already running, so only the audio manager is set up again; a new
     * call is started, and video calls default to the speaker. reJoin also uses this method for
     * the rejoined Call, with isIncomingCall true.
     */
    private void addEventHandler(Call call, boolean isIncomingCall) {
        call.on("localStream", onLocalStream);
        call.on("remoteStream", onRemoteStream);
        call.on("removeRemoteStream", onRemoveRemoteStream);
        call.on("message", onMessage);
        call.on("delivered", onDelivered);
        call.on("closed", onClosed);

        call.on("callIceConnected", onIceConnected);
        call.on("callIceDisconnected", onIceDisconnected);
        call.on("callIceFailed", onIceFailed);

        call.on("joinCallSuccess", onJoinCallSuccess);
        call.on("joinCallError", onJoinCallError);


        if (call.isSocketConnected()) {
            if (!fromNotification) {
                call.start(isIncomingCall);
                AudioManagerHelper.getAudioManager(context, isVideoCall);
                Lg.d(TAG, "Starting the audio manager ...");
                if (isVideoCall) {
                    AudioManagerHelper.speakerEnable();
                }

            } else {
                AudioManagerHelper.getAudioManager(context, isVideoCall);
            }

        } else {
            // Without a socket the call cannot go on, so the user is told and the Call is closed.
            D.showToastShort(context, "Error! Socket not connected \nPlease try again.");
            call.close();
        }

    }

    /**
     * Prefers the call id. With only a reference id, it tries the reference map and then the call
     * id recorded for that reference. It returns null when nothing matches or a lookup throws, and
     * initCall then finishes the screen.
     */
    private Call getCallFromHash(String callId, String referenceId) {

        Call call = null;
        try {
            if (!U.isEmpty(callId)) {

                call = CallService.getInstance().getCallByCallId(callId);

            } else if (!U.isEmpty(referenceId)) {
                Lg.d(TAG, "ReferenceId  " + referenceId);
                call = CallService.getInstance().getCallByReferenceId(referenceId);
                if (call == null) {
                    Lg.d(TAG, "Call object null from hash by referenceId");
                    String callIdFromRefId = CallService.getInstance().getCallIdByReferenceId(referenceId);
                    if (!U.isEmpty(callIdFromRefId)) {
                        Lg.d(TAG, "CallId from Hash: " + callIdFromRefId);
                        call = CallService.getInstance().getCallByCallId(callIdFromRefId);
                    } else {
                        Lg.d(TAG, "CallId from Hash is Null");
                    }
                }
            } else {
                Lg.d(TAG, "ReferenceId  null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return call;
    }

    /**
     * Tears the media down first, then ends and records the call. finishCall runs disconnect
     * again; the second pass finds the renderers and the EGL base already null and skips them.
     */
    private void callDisConnect() {
        Lg.d(TAG, "call disconnect");
        disconnect();
        finishCall();
    }

    /**
     * Chooses whom to show: the callee when this user placed the call, otherwise the caller, and
     * the thread name for groups. An empty name falls back to UserNameHelper.getDisplayName; for
     * example, a caller with an empty calleeName sees getDisplayName(calleeUsername). Images load
     * only for audio calls, where the overlay is visible.
     */
    private void configProfileData() {
        String displayName, usernameStr, userProfUrl = "null";

        if (myUserName.equals(callerUsername)) {
            usernameStr = calleeName;
            if (!U.isEmpty(calleeUsername)) {
                userProfUrl = ThreadHelper.getRealThreadImage(calleeUsername, "null");
            }
            if (U.isEmpty(usernameStr)) {

                usernameStr = UserNameHelper.getDisplayName(calleeUsername);
            }

        } else {
            usernameStr = callerName;
            if (U.isEmpty(usernameStr)) {
                usernameStr = UserNameHelper.getDisplayName(callerUsername);
            }
        }
        if (threadType.equals("group")) {
            usernameStr = threadName;
        }

        displayName = usernameStr;
        tvUserName.setText(displayName);

        if (!isVideoCall) {
            ImageView ivUserProfile = findViewById(R.id.ivCallerOutCall);
            ImageView ivBackdrop = findViewById(R.id.ivUserBackDropOutCall);

            // An avatar key from the intent wins. Only when it is empty is the callee's thread
            // image used, and that value keeps its initial text "null" when this user is the
            // callee.
            if (U.isEmpty(callerPicUrl)) {
                callerPicUrl = userProfUrl;
            }
            int errorId;
            if (threadType.equals("oneToOne")) {
                errorId = R.drawable.ic_user_100dp;
            } else {
                errorId = R.drawable.ic_group_100dp;
            }

            if (U.notEmpty(callerPicUrl)) {

                // A value that fails U.isValidUrl is replaced by U.concatForUrl(C.DEF_BUCKET_HEAD,
                // value) before loading.
                if (!U.isValidUrl(callerPicUrl)) {
                    callerPicUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, callerPicUrl);

                }

                setImageOnView(callerPicUrl, ivUserProfile, errorId, true);
                setImageOnView(callerPicUrl, ivBackdrop, errorId, false);

            } else {
                ivUserProfile.setImageResource(errorId);
                ivBackdrop.setImageResource(errorId);
            }


        }

    }

    /**
     * The avatar gets a circle crop, and the backdrop is cached on disk for both source and
     * transformed data. In both cases errorId serves as the placeholder while loading and as the
     * image if loading fails.
     */
    private void setImageOnView(String userProfUrl, ImageView ivBackdrop, int errorId, boolean isCircle) {
        if (isCircle) {
            Glide.with(RtcActivity.this).
                    load(userProfUrl).
                    apply(RequestOptions.circleCropTransform().
                            error(errorId)
                            .placeholder(errorId))
                    .into(ivBackdrop);
        } else {
            Glide.with(RtcActivity.this).
                    load(userProfUrl).
                    apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).
                            error(errorId)
                            .placeholder(errorId))
                    .into(ivBackdrop);
        }
    }


    /**
     * Uses the shared EGL context. The media-overlay Z order keeps this surface above the
     * full-screen one, and aspect fit shows the whole frame.
     */
    private void initTopSmallScreen() {
        topSmallRenderer.init(rootEglBase.getEglBaseContext(), null);
        topSmallRenderer.setZOrderMediaOverlay(true);
        topSmallRenderer.setEnableHardwareScaler(true);
        topSmallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }


    /**
     * Aspect fill crops the remote video so it covers the whole screen.
     */
    private void initializeFullScreenRender() {
        fullScreenRenderer.init(rootEglBase.getEglBaseContext(), null);
        fullScreenRenderer.setEnableHardwareScaler(true);
        fullScreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }


    /**
     * Initializes the global PeerConnectionFactory with empty field trials and with both video
     * hardware acceleration and the internal tracer off; it returns true in every case.
     */
    @Deprecated
    public boolean initializePeerConnectionFactory(Context context) {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)

                        .setFieldTrials("")
                        .setEnableVideoHwAcceleration(false)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions());

        return true;

    }

    /**
     * Steps run in this order: empty the stream list, mark the state, detach both proxies so no
     * frame reaches a renderer being released, close the call, release the renderers, stop audio,
     * and release the EGL base last because the renderers were built on its context.
     */
    private void disconnect() {

        Lg.d(TAG, "disconnect");
        removeAllRemoteVideos();
        currentState = "rtcDisConnected";
        if (localProxyVideoSink != null) {
            localProxyVideoSink.setTarget(null);
        }
        if (remoteProxyRenderer != null) {
            remoteProxyRenderer.setTarget(null);
        }

        if (call != null) {
            call.close();

        }

        if (fullScreenRenderer != null) {
            fullScreenRenderer.release();
            fullScreenRenderer = null;
        }

        if (topSmallRenderer != null) {
            topSmallRenderer.release();
            topSmallRenderer = null;
        }
        AudioManagerHelper.stopAudioManager();
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

    }

    /**
     * Listens for GSM events only while visible; onStop unregisters, so a cellular call that
     * arrives while this screen is in the background is not seen here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * While the call is live, leaving the screen keeps it going. Audio calls move to the
     * notification service, and video calls enter picture-in-picture where the feature exists;
     * otherwise the exit dialog activity opens and the call is hung up. The proximity lock is
     * dropped for audio calls and taken again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
        if (!callDisconnected) {
            if (!isVideoCall) {
                startWebRtcNotificationService();
            } else if (isAvailablePictureInPictureMode()) {
                tryPipMode();
            } else {

                // The dialog receives the original launch extras and is brought to the front if it
                // is already running.
                Intent intent = new Intent(RtcActivity.this, VideoCallExitDialogActivity.class);
                intent.putExtras(rtcIntent);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                callDisConnect();
                finish();
            }

        }
        if (!isVideoCall && wakeLock.isHeld()) {
            wakeLock.release();

        }
    }

    /**
     * The screen is back in front, so the notification service started on pause or back is
     * stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
        isBackPressed = false;
        stopService();
        if (!isVideoCall && !wakeLock.isHeld()) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }

    }

    /**
     * Stops the tones, timer and status text only; ending the call is left to finishCall and
     * disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRtcActivityAlive = false;
        Lg.d(TAG, "onDestroy");
        closeAllCallStatus();
    }

    /**
     * Runs at most once per activity because of callDisconnected. Ending the call on the server
     * needs a call id, but talk time is written either way, with duration holding the last
     * connected time. Errors here are only logged, so teardown still happens. finishAndRemoveTask
     * also drops the task from recents on Lollipop and later.
     */
    public void finishCall() {

        Lg.d(TAG, "finishCall");
        if (callDisconnected) return;
        callDisconnected = true;

        closeAllCallStatus();
        try {
            String myCallId = call.getCallId();
            String myReferenceId = call.getReferenceId();
            if (myCallId != null) {
                CallService.getInstance().endCall(myCallId, myReferenceId);
            }
            updateTalkTime(myCallId, myReferenceId, callInOrOut, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        disconnect();
        localProxyVideoSink = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }

    }

    /**
     * Video calls go to picture-in-picture where it is available, or ask for confirmation before
     * the normal back action. Audio calls hand over to the notification service, which finishes
     * the screen because isBackPressed is set here.
     */
    @Override
    public void onBackPressed() {
        isBackPressed = true;
        if (isRtcActivityAlive) {
            if (isVideoCall) {
                if (isAvailablePictureInPictureMode()) {
                    tryPipMode();
                } else {
                    D.showDialog(this, "Are you sure to disconnect this call?", "DISCONNECT", dialog -> {
                        dialog.dismiss();
                        super.onBackPressed();
                    });
                }
            } else {
                startWebRtcNotificationService();
                super.onBackPressed();
            }
        }
    }

    /**
     * Routes the two streams and mirrors whichever renderer shows local video. With isLocalSmall
     * true, local goes to the small renderer, remote goes full screen, and the small renderer is
     * mirrored; with false, the reverse applies.
     */
    private void setLocalStreamSwappedToSmallRenderer(boolean isLocalSmall) {
        Lg.d(TAG, "isLocalStreamSwappedToSmallRenderer " + isLocalSmall);
        isLocalStreamSwappedToSmallRenderer = isLocalSmall;
        localProxyVideoSink.setTarget(isLocalSmall ? topSmallRenderer : fullScreenRenderer);
        remoteProxyRenderer.setTarget(isLocalSmall ? fullScreenRenderer : topSmallRenderer);
        fullScreenRenderer.setMirror(!isLocalSmall);
        topSmallRenderer.setMirror(isLocalSmall);
    }

    /**
     * Sets mirroring on the full-screen renderer when forFullScreen is true, otherwise on the
     * small one.
     */
    private void setMirrorToRenderer(boolean state, boolean forFullScreen) {

        if (forFullScreen) {
            fullScreenRenderer.setMirror(state);
        } else {
            topSmallRenderer.setMirror(state);
        }

    }

    /**
     * Group calls use a two-column grid that fills the screen; one-to-one calls use a horizontal
     * strip of fixed-size thumbnails.
     */
    private void initRecycler(boolean isTilesView) {
        if (isTilesView) {
            recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            GridLayoutManager manager = new GridLayoutManager(this, 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // count is the last index. An odd total puts the last item alone across both
                    // columns; for example, three items give one row of two and then one
                    // full-width item. Two items are a special case in which both span the full
                    // width. Any other even total fills rows of two, as in a 2 by 2 grid for four.
                    int count = remoteVideoDataModelArrayList.size() - 1;
                    int mod = count % 2;
                    if (position == count) {
                        if (count == 1) return 2;
                        if (mod == 0) {
                            return 2;
                        } else {
                            return 1;
                        }
                    } else {
                        if (count == 1) {
                            return 2;
                        } else return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(manager);
        } else {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        }
        setRecyclerView(isTilesView);
    }

    /**
     * The adapter and this class share one list. Only the strip reacts to taps, moving the tapped
     * thumbnail to full screen; a long press does nothing.
     */
    private void setRecyclerView(boolean isTilesView) {
        remoteVideoDataModelArrayList = new ArrayList<>();
        recyclerAdapter = new RecyclerViewAdapter(rootEglBase, context, remoteVideoDataModelArrayList);
        recyclerView.setAdapter(recyclerAdapter);
        if (!isTilesView) {
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    if (!remoteVideoDataModelArrayList.isEmpty()) {
                        RemoteVideoDataModel dataModel = remoteVideoDataModelArrayList.get(position);
                        BigInteger feedId = dataModel.getFeedId();
                        String username = dataModel.getDisplayName();
                        swapRecyclerToFullscreen(feedId, username);

                    }
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
        }

    }

    /**
     * Manage swap view between recyclerview and remote video(fullScreen Renderer)
     */
    private void swapRecyclerToFullscreen(BigInteger feedId, String username) {

        // Swaps a tapped thumbnail with the full-screen stream. The tapped feed leaves the strip,
        // the full-screen renderer moves from the old track to the new one, and the old stream
        // goes back into the strip. Example: with A full screen and B tapped, B ends up full
        // screen and A becomes a thumbnail.
        VideoTrack oldTrack = allVideoTrack.get(fullScreenFeedId);
        VideoTrack newTrack = allVideoTrack.get(feedId);

        removeRemoteVideos(feedId);
        if (remoteVideoRenderer != null) {
            oldTrack.removeRenderer(remoteVideoRenderer);
        }
        remoteVideoRenderer = new VideoRenderer(remoteProxyRenderer);
        newTrack.addRenderer(remoteVideoRenderer);
        updateRemoteVideos(fullScreenUsername, fullScreenFeedId, oldTrack);

        fullScreenFeedId = feedId;
        fullScreenUsername = username;

    }

    /**
     * Tiles get -1 for height and width and are counted in totalStream, and setGroupTileHeight
     * then sets the real height; thumbnails use the fixed dimension resources. The list itself
     * changes only on the UI thread.
     */
    private void updateRemoteVideos(String username, BigInteger feedId, VideoTrack videoTrack) {
        int height;
        int width;
        if (isTilesView) {
            totalStream++;
            height = -1;
            width = -1;
        } else {
            height = (int) (getResources().getDimension(R.dimen.remote_video_height));
            width = (int) (getResources().getDimension(R.dimen.remote_video_width));
        }
        String realUserName = ThreadHelper.getRealThreadName(username, "null", phoneUtil);
        Lg.d(TAG, "updateRemoteVideos: " + realUserName);
        RemoteVideoDataModel remoteDataModel = new RemoteVideoDataModel(username, realUserName, feedId, isVideoCall, videoTrack, height, width);
        runOnUiThread(() -> {
            // A stream from a user who already has an entry replaces it, so a reconnect does not
            // add a second tile. For tiles, the count goes up above and back down in
            // removePreviouslyConnected, so the net change is zero.
            removePreviouslyConnected(username, remoteVideoDataModelArrayList);
            remoteVideoDataModelArrayList.add(remoteDataModel);
            if (isTilesView) {
                setGroupTileHeight();
            } else {
                recyclerAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Matches by username and lowers totalStream once for each match, but removes only the last
     * match found.
     */
    private void removePreviouslyConnected(String username, ArrayList<RemoteVideoDataModel> remoteVideoDataModelArrayList) {
        RemoteVideoDataModel find = null;
        for (RemoteVideoDataModel videoDataModel : remoteVideoDataModelArrayList) {
            if (videoDataModel.getUsername().equals(username)) {
                totalStream--;
                Lg.d(TAG, "Found Stream in remote video list");
                find = videoDataModel;
            }
        }
        if (find != null) {
            remoteVideoDataModelArrayList.remove(find);
            Lg.d(TAG, "Remove from list");
        }
    }

    /**
     * Remove View from Recycler View
     */
    private void removeRemoteVideos(BigInteger feedIdRemove) {

        // Matches by feed id. In tile mode it lowers the count and recomputes heights; in strip
        // mode the adapter gets a removal notice for that index.
        for (int i = 0; i < remoteVideoDataModelArrayList.size(); i++) {
            RemoteVideoDataModel dataModel = remoteVideoDataModelArrayList.get(i);
            BigInteger feedId = dataModel.getFeedId();
            if (feedId.equals(feedIdRemove)) {
                remoteVideoDataModelArrayList.remove(i);
                if (isTilesView) {
                    totalStream--;
                    setGroupTileHeight();
                } else {
                    recyclerAdapter.notifyItemRemoved(i);
                }
            }
        }

    }

    /**
     * Runs on the UI thread like the other list changes; the zero count makes setGroupTileHeight
     * show the audio overlay again for group audio calls.
     */
    private void removeAllRemoteVideos() {
        runOnUiThread(() -> {
            remoteVideoDataModelArrayList.clear();
            totalStream = 0;
            setGroupTileHeight();
        });
    }


    /**
     * The first pixel height seen is kept, so later calls ignore rotation or resizing. In
     * picture-in-picture it returns twice the dp height from the configuration; for example, 240
     * dp gives 480.
     */
    private int getCurrentScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        if (defaultScreenSize == 0) {
            defaultScreenSize = screenHeight;
        }
        if (isInPipMode) {
            return inPipScreenHeight * 2;
        } else {

            return defaultScreenSize;
        }
    }

    /**
     * Dynamically resize the recycler view height based on total stream
     */
    public void setGroupTileHeight() {
        // Sets the row height per tile for the grid. One or two tiles split the height by the
        // count, three or four give two rows, five or six give three rows, and more divide by the
        // count. With 2000 px, 1 tile gets 2000, 2 or 3 tiles get 1000, 6 tiles get 666, and 8
        // tiles get 250.
        int height = getCurrentScreenHeight();

        int newHeight = 0;
        if (totalStream != 0) {
            switch (totalStream) {
                case 1:
                case 2: {
                    newHeight = height / totalStream;
                    break;
                }
                case 3:
                case 4: {
                    newHeight = height / 2;
                    break;
                }
                case 5:
                case 6: {
                    newHeight = height / 3;
                    break;
                }
                default: {
                    newHeight = height / totalStream;
                    break;
                }
            }
            for (RemoteVideoDataModel dataModel : remoteVideoDataModelArrayList) {
                dataModel.setHeight(newHeight);
            }
            // For a group audio call, the overlay hides while any tile exists and shows again when
            // there are none.
            if (!isVideoCall && threadType.equals("group")) {
                runOnUiThread(() -> vAudioUi.setVisibility(View.INVISIBLE));
            }
            Lg.d(TAG, "setGroupTileHeight totalStream: " + totalStream + " height: " + height + " resized height: " + newHeight);
        } else {
            if (!isVideoCall && threadType.equals("group")) {
                runOnUiThread(() -> vAudioUi.setVisibility(View.VISIBLE));
            }
        }
        runOnUiThread(() -> recyclerAdapter.notifyDataSetChanged());
    }


    /*onEvents*/
    private Emitter.Listener onLocalStream = args -> {
        // In strip mode, local frames go through localProxyVideoSink, which draws wherever
        // setLocalStreamSwappedToSmallRenderer points it. In tile mode, local video becomes a tile
        // labelled "My Video".
        if (isRtcActivityAlive) {
            VideoTrack video = (VideoTrack) args[0];
            BigInteger myFeedId = new BigInteger("111111");
            allVideoTrack.put(myFeedId, video);
            if (!isTilesView) {
                video.addSink(localProxyVideoSink);
            } else {
                updateRemoteVideos("My Video", myFeedId, video);
            }
        }
    };

    private Emitter.Listener onRemoteStream = args -> {
        Lg.d(TAG, "Remote Stream Get");
        if (!isRtcActivityAlive) return;

        // The first remote stream means the call was answered, so the state becomes connected and
        // local video moves to the small renderer.
        connected();
        setLocalStreamSwappedToSmallRenderer(true);
        UserStream stream = (UserStream) args[0];
        try {
            JSONObject userInfo = stream.getUserInfo();
            // username and feedId come from the stream's user info; feedId arrives as text and is
            // parsed into a BigInteger. A JSON error drops the stream.
            String username = userInfo.getString("username");
            BigInteger feedId = new BigInteger(userInfo.getString("feedId"));
            VideoTrack videoTrack = stream.getVideoTrack();
            videoTrack.setEnabled(true);
            allVideoTrack.put(feedId, videoTrack);

            if (!isTilesView) {
                // In strip mode, the first remote stream, or a new stream from the user already
                // shown full screen, takes the full screen; any other stream goes to the strip.
                if (fullScreenFeedId == null || fullScreenUsername.equals(username)) {
                    remoteVideoRenderer = new VideoRenderer(remoteProxyRenderer);
                    videoTrack.addRenderer(remoteVideoRenderer);
                    fullScreenFeedId = feedId;
                    fullScreenUsername = username;
                } else {
                    updateRemoteVideos(username, feedId, videoTrack);
                }

            } else {
                updateRemoteVideos(username, feedId, videoTrack);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    private Emitter.Listener onRemoveRemoteStream = args -> {
        Lg.d(TAG, "Remove remote Stream");
        if (!isRtcActivityAlive) return;
        BigInteger feedId = (BigInteger) args[0];
        // Posted like the add in updateRemoteVideos, so the list only changes on the UI thread and
        // a removal cannot overtake the add of the same feed.
        runOnUiThread(() -> removeRemoteStream(feedId));
    };

    private void removeRemoteStream(BigInteger feedId) {
        // If the full-screen feed leaves while thumbnails remain, the first thumbnail is promoted:
        // a new renderer is attached to its track and it leaves the strip. A local copy of the
        // promoted id is used until the field is set at the end. Any other removal just drops the
        // matching entry.
        if (feedId.equals(fullScreenFeedId) && !remoteVideoDataModelArrayList.isEmpty()) {

            BigInteger fullScreenFeedId = remoteVideoDataModelArrayList.get(0).getFeedId();
            fullScreenUsername = remoteVideoDataModelArrayList.get(0).getUsername();
            VideoTrack track = allVideoTrack.get(fullScreenFeedId);
            remoteVideoRenderer = new VideoRenderer(remoteProxyRenderer);
            track.addRenderer(remoteVideoRenderer);
            removeRemoteVideos(fullScreenFeedId);
            this.fullScreenFeedId = fullScreenFeedId;

        } else {
            removeRemoteVideos(feedId);
        }

    }

    private Emitter.Listener onClosed = args -> {
        Lg.d(TAG, "onClose Event Got");
        // Releases the renderers here before finishCall, so the later disconnect finds them null.
        if (fullScreenRenderer != null) {
            fullScreenRenderer.release();
            fullScreenRenderer = null;
        }

        if (topSmallRenderer != null) {
            topSmallRenderer.release();
            topSmallRenderer = null;
        }
        finishCall();
    };

    private Emitter.Listener onMessage = args -> {
        // Passes the text to D.showToastShort on the UI thread, but only while the screen is
        // alive.
        String msg = (String) args[0];
        if (isRtcActivityAlive)
            runOnUiThread(() -> {
                D.showToastShort(RtcActivity.this, msg);
            });
    };


    private Emitter.Listener onDelivered = args -> {
        // The connecting tone stops even after the screen is gone, so the player is not left
        // running; ringing then switches to the ringback tone.
        stopConnectingTone();
        if (isRtcActivityAlive) {
            ringing();
        }

    };


    private Emitter.Listener onIceConnected = args -> {
        String callId = (String) args[0];
        String refrenceId = (String) args[1];
        // Records that a peer connection has worked, which onIceFailed requires before it tries a
        // rejoin.
        pcConnectedOnce = true;
        Lg.d(TAG, "ICE_CONNECTED " + "callId: " + callId + " referenceId: " + refrenceId);
        if (call != null)
            call.microphoneEnabled(isMicrophoneEnabled);
    };


    private Emitter.Listener onIceDisconnected = args -> {
        String callId = (String) args[0];
        String refrenceId = (String) args[1];
        // Only logged; no state changes.
        Lg.d(TAG, "ICE_DISCONNECTED " + "callId: " + callId + " referenceId: " + refrenceId);


    };


    private Emitter.Listener onIceFailed = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String callId = (String) args[0];
            String refrenceId = (String) args[1];
            Lg.d(TAG, "ICE_FAILED " + "callId: " + callId + " referenceId: " + refrenceId);
            isReJoinEnabled = true;
            Lg.d(TAG, "ICE_FAILED previousRefId: " + pcFailedReferenceId + " currRefId: " + refrenceId);
            // A rejoin starts only for a call that connected before, is in the connected state,
            // and fails on a new reference id. stopCallObj tears down the peer connections first,
            // and reJoin runs on its own thread because it sleeps between attempts.
            if (isRtcActivityAlive && pcConnectedOnce && currentState.equals("rtcConnected") && !pcFailedReferenceId.equals(refrenceId)) {
                // handle each failed reference id only once
                Lg.d(TAG, "Remove stopCallObj and rejoin");
                stopCallObj(callId);
                new Thread(() -> reJoin(callId)).start();
                pcFailedReferenceId = refrenceId;
            }
        }
    };


    private Emitter.Listener onJoinCallSuccess = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Lg.d(TAG, " JoinCallSuccess");
            // Either join result ends the rejoin cycle: the flag is cleared and the counter reset,
            // so a waiting reJoin skips the join and returns.
            isReJoinEnabled = false;
            reJoinTry = 0;
        }
    };


    private Emitter.Listener onJoinCallError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Applies the same reset as a success, so a failed join also stops the retries.
            Lg.d(TAG, " JoinCallSuccess");
            isReJoinEnabled = false;
            reJoinTry = 0;
        }
    };

    private void playPulsarAnimation() {
        // Audio calls only, since the pulsator belongs to the audio overlay; it is started on the
        // UI thread if it is not already running.
        if (!isVideoCall) {
            if (!mPulsator.isStarted())
                runOnUiThread(() -> mPulsator.start());
        }
    }

    private void playConnectingTone() {
        Lg.d(TAG, "Play Connecting tone");
        // Each call builds a new looping player; stopConnectingTone releases it and clears the
        // field.
        connectingTone = MediaPlayer.create(context, R.raw.call_connecting);
        connectingTone.setLooping(true);
        connectingTone.start();
    }

    private void stopConnectingTone() {
        if (connectingTone != null && connectingTone.isPlaying()) {
            connectingTone.setLooping(false);
            connectingTone.stop();

        }
        if (connectingTone != null) {
            connectingTone.release();
        }
        connectingTone = null;
    }

    private void playOutgoingTone() {
        // Created only when none exists, so a repeated ringing state does not stack ringback
        // players.
        if (outGoingTone == null) {
            outGoingTone = MediaPlayer.create(context, R.raw.incallmanager_ringback);
            outGoingTone.setLooping(true);
            outGoingTone.start();
        }
    }

    private void stopOutGoingTone() {
        if (outGoingTone != null && outGoingTone.isPlaying()) {
            outGoingTone.setLooping(false);
            outGoingTone.stop();

        }
        if (outGoingTone != null) {
            outGoingTone.release();
        }
        outGoingTone = null;
        // The end of ringback also stops the audio-call pulsator.
        if (!isVideoCall) {
            if (mPulsator.isStarted())
                runOnUiThread(() -> {
                    mPulsator.stop();
                });
        }

    }

    /**
     * The outgoing call is sent but not yet delivered: resets the seconds and starts the timer,
     * the tone, the pulsator and the dotted status.
     */
    private void connecting() {
        currentState = "rtcConnecting";
        talkTime = 0;
        startTimer();
        playConnectingTone();
        playPulsarAnimation();
        startConnectionAnim();

    }

    /**
     * The call was delivered to the callee: starts ringback and changes the status text to
     * Ringing.
     */
    private void ringing() {
        currentState = "rtcRinging";
        talkTime = 0;
        if (!isTimerRunning) {
            startTimer();
        }

        playOutgoingTone();
        playPulsarAnimation();
        changeConnectionStatus("Ringing");

    }

    /**
     * Media is flowing. talkTime restarts at 0 so the timer shows time since connection, and the
     * status dots stop so that only runnableTimer writes the timer view.
     */
    private void connected() {
        currentState = "rtcConnected";
        talkTime = 0;
        if (!isTimerRunning) {

            startTimer();
        }
        changePositionOfCallTimerAndUsername();
        stopOutGoingTone();
        changeConnectionStatus("Gone");
        stopConnectionAnim();
    }

    /**
     * Drops the name's bottom anchor and pins the timer, centred, just above the button row; the
     * change runs on the UI thread.
     */
    private void changePositionOfCallTimerAndUsername(){

        runOnUiThread(()->{

            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) tvUserName.getLayoutParams();
            params1.bottomToBottom= ConstraintLayout.LayoutParams.UNSET;
            tvUserName.requestLayout();

            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) tvTimer.getLayoutParams();
            params2.bottomToTop=R.id.llButtonsRtc;
            params2.topToBottom=ConstraintLayout.LayoutParams.UNSET;
            tvTimer.setGravity(Gravity.CENTER);
            tvTimer.requestLayout();
        });
    }

    /**
     * Stops everything that plays or ticks; called from finishCall and onDestroy, and a second run
     * has nothing left to stop.
     */
    private void closeAllCallStatus() {
        stopConnectingTone();
        stopOutGoingTone();
        stopTimer();
        stopConnectionAnim();

    }

    /**
     * Posts the first tick at once; runnableTimer then reposts itself every 1000 ms.
     */
    private void startTimer() {
        Lg.d(TAG, "startTimer method");
        if (!isTimerRunning) {
            Lg.d(TAG, "startTimer");
            isTimerRunning = true;
            handler.post(runnableTimer);
        }
    }

    /**
     * Removes pending ticks and zeroes talkTime; duration keeps the last connected value.
     */
    private void stopTimer() {

        Lg.d(TAG, "stopTimer");
        isTimerRunning = false;
        handler.removeCallbacks(runnableTimer);
        talkTime = 0;
    }

    /**
     * Removes any pending tick first, so a restart never leaves two status loops running.
     */
    private void startConnectionAnim() {
        handler.removeCallbacks(runnableStatus);
        handler.post(runnableStatus);
    }

    private void stopConnectionAnim() {
        handler.removeCallbacks(runnableStatus);
    }

    public Runnable runnableTimer = new Runnable() {

        @Override

        public void run() {

            // Each tick adds one second. While connected, the formatted time is shown and copied
            // to duration. While connecting or ringing, the tick that takes talkTime to 61 hangs
            // up, about a minute without an answer. Network sampling runs on the same tick.
            talkTime++;
            if (currentState.equals("rtcConnected")) {
                String talkTimeStr = U.getTalkTimeInString(talkTime);
                runOnUiThread(() -> {
                    tvTimer.setText(talkTimeStr);
                });
                duration = talkTime;
            }
            if ((currentState.equals("rtcConnecting") || currentState.equals("rtcRinging")) && talkTime > 60) {
                stopTimer();
                callDisConnect();
            }
            networkObserver();
            handler.postDelayed(this, 1000);

        }

    };

    /**
     * Only stores the text; runnableStatus shows it on its next tick.
     */
    private void changeConnectionStatus(String status) {
        statusString = status;
    }

    public Runnable runnableStatus = new Runnable() {

        @Override

        public void run() {
            // The dots cycle over four ticks. With statusDot at 0 nothing is added, then one, two
            // and three dots follow; after three dots statusDot goes to -1 and the increment
            // brings it back to 0. The result is "Ringing", "Ringing.", "Ringing..", "Ringing..."
            // and then the cycle repeats.
            String status = "";
            switch (statusDot) {
                case 1: {
                    status += ".";
                    break;
                }
                case 2: {
                    status += "..";
                    break;
                }
                case 3: {
                    status += "...";
                    statusDot = -1;
                    break;
                }
            }

            statusDot++;
            String finalStatus = status;
            runOnUiThread(() -> {
                tvTimer.setText(statusString.concat(finalStatus));
            });

            handler.postDelayed(this, 1000);

        }

    };


    /**
     * Builds one JSON record and hands it, with the DatabaseManager, to
     * CallHistoryDatabaseHelper.AsyncTalkTimeUpdateInDatabase to run; any exception is logged and
     * the record is dropped.
     */
    private void updateTalkTime(String callId, String referenceId, String callInOut, long duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("call_IO", callInOut);
            jsonObject.put("talkTime", duration);
            jsonObject.put("callId", callId);
            jsonObject.put("referenceId", referenceId);
            jsonObject.put("dataUsed", totalDataUsesInSingleCall);
            new CallHistoryDatabaseHelper.AsyncTalkTimeUpdateInDatabase()
                    .execute(DatabaseManager.getInstance(context), jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Affects only the full-screen renderer, and does nothing once that renderer has been
     * released.
     */
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        if (fullScreenRenderer != null) {
            fullScreenRenderer.setScalingType(scalingType);

        }

    }

    /**
     * Hides the small renderer, the buttons, the name, the timer and the camera switch in
     * picture-in-picture, and shows them again afterwards.
     */
    private void setVideoCallScreenButtonVisibility(int visibility) {
        findViewById(R.id.svrLocal).setVisibility(visibility);
        findViewById(R.id.llButtonsRtc).setVisibility(visibility);
        findViewById(R.id.tvUserNameOutCall).setVisibility(visibility);
        findViewById(R.id.tvConnectionStatusRtc).setVisibility(visibility);
        findViewById(R.id.ivSwitchCameraRtc).setVisibility(visibility);
    }

    /**
     * Toggles between fill and fit. scalingType starts as null, so the first click picks fill.
     */
    public void configureVideoScalingButton() {
        videoScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if ((scalingType != null) && (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL)) {
                    videoScalingButton.setBackgroundResource(R.drawable.ic_action_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                } else {
                    videoScalingButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                }
                onVideoScalingSwitch(scalingType);
            }
        });
    }

    private void configProximitySensor() {
        // The proximity constant is read by reflection, and the literal above is kept when the
        // field cannot be read. Audio calls take the lock with a timeout so it ends by itself if
        // it is never released; video calls never take it here.
        int wakeLockScreenOffConstant = 0x20;
        try {
            wakeLockScreenOffConstant = (Integer) PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
        } catch (Throwable ignored) {
        }


        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockScreenOffConstant, this.getLocalClassName());
        if (!isVideoCall) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            }
        }

    }

    /*Start Picture in Picture Mode*/


    public void tryPipMode() {

        // PictureInPictureParams exists from API 26, and N_MR1 is API 25, so older versions do
        // nothing. The window uses a 9:16 portrait ratio.
        if (supportsPiPMode()) {
            final PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16))
                    .build();
            enterPictureInPictureMode(params);
        }


    }

    public boolean supportsPiPMode() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    /**
     * Pressing home during a video call enters picture-in-picture before onPause runs.
     */
    @Override
    public void onUserLeaveHint() {

        if (isVideoCall) {
            tryPipMode();
        }
    }

    /**
     * Controls hide in picture-in-picture and return afterwards; the new height is recorded and
     * tile heights are recomputed for the new window size.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        setVideoCallScreenButtonVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
        if (!isInPictureInPictureMode) {
            mBackStackLost = true;
        }
        isInPipMode = isInPictureInPictureMode;
        inPipScreenHeight = newConfig.screenHeightDp;
        Lg.d(TAG, "onPictureInPictureMode: isInPictureInPictureMode: " + isInPictureInPictureMode + " screenHeight: " + newConfig.screenHeightDp + " screenWidth: " + newConfig.screenWidthDp);
        runOnUiThread(this::setGroupTileHeight);
    }

    /**
     * Checks the system picture-in-picture feature, which exists from API 24; below that it
     * returns false.
     */
    public boolean isAvailablePictureInPictureMode() {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } else return false;
    }

    /**
     * The saved map is written before the service starts, so a tap on the notification can restore
     * the call. From the back button, the timer stops and the screen finishes, while the saved
     * duration keeps the talk time.
     */
    private void startWebRtcNotificationService() {
        if (isBackPressed) {
            stopTimer();
        }
        Intent webRTCService = new Intent(this, WebRtcNotificationService.class);
        webRTCService.putExtra("username", tvUserName.getText().toString());
        webRTCService.putExtra("displayName", tvUserName.getText().toString());
        saveExtrasToPref();
        ContextCompat.startForegroundService(this, webRTCService);
        if (isBackPressed)
            finish();
    }

    /**
     * Private overload with no arguments; it calls Context.stopService for
     * WebRtcNotificationService.
     */
    private void stopService() {
        Lg.d(TAG, "stop service");
        Intent webRTCService = new Intent(this, WebRtcNotificationService.class);
        stopService(webRTCService);
    }

    /**
     * Stores every call field as text under the same keys that getExtrasFromPref reads, with
     * booleans written as "true" or "false". currMills and currDuration let a relaunch add the
     * time spent away. fromBackButton and fromHomeButton are stored, but getExtrasFromPref does
     * not read them.
     */
    private void saveExtrasToPref() {

        HashMap<String, String> extrasMap = new HashMap<>();
        extrasMap.put("threadId", threadId);
        extrasMap.put("threadType", threadType);
        extrasMap.put("name", threadName);

        if (isVideoCall) {
            extrasMap.put("isVideoCall", "true");
        } else {
            extrasMap.put("isVideoCall", "false");
        }

        extrasMap.put("call_IO", callInOrOut);
        extrasMap.put("callee_username", calleeUsername);
        extrasMap.put("callee_name", calleeName);
        extrasMap.put("callerUsername", callerUsername);
        extrasMap.put("caller_name", callerName);
        extrasMap.put("referenceId", referenceId);
        extrasMap.put("callId", callId);
        extrasMap.put("caller_pic_key", callerPicUrl);
        extrasMap.put("users_str", userStr);

        extrasMap.put("currentState", currentState);

        //Calculated For when come from Notification
        extrasMap.put("currMills", String.valueOf(System.currentTimeMillis()));
        extrasMap.put("currDuration", String.valueOf(duration));

        if (isMicrophoneEnabled) {
            extrasMap.put("micState", "true");

        } else {
            extrasMap.put("micState", "false");

        }

        if (isSpeakerPhone) {
            extrasMap.put("speakerState", "true");

        } else {
            extrasMap.put("speakerState", "false");

        }

        if (isBackPressed) {
            extrasMap.put("fromBackButton", "true");
        } else {
            extrasMap.put("fromBackButton", "false");
        }

        if (isOnPause) {
            extrasMap.put("fromHomeButton", "true");
        } else {
            extrasMap.put("fromHomeButton", "false");
        }

        P.setKeyMapRtcActivity(extrasMap, RtcActivity.this);

    }

    private void getExtrasFromPref() {

        // A null map leaves the defaults in place. The flag and timing keys go through
        // requireNonNull, so a map missing any of them throws.
        HashMap<String, String> extrasMap = P.getKeyMapRtcActivity(RtcActivity.this);

        if (extrasMap != null) {
            threadId = extrasMap.get("threadId");
            threadType = extrasMap.get("threadType");
            threadName = extrasMap.get("name");
            isVideoCall = Objects.requireNonNull(extrasMap.get("isVideoCall")).equals("true");
            callInOrOut = extrasMap.get("call_IO");
            calleeUsername = extrasMap.get("callee_username");
            calleeName = extrasMap.get("callee_name");
            callerUsername = extrasMap.get("callerUsername");
            callerName = extrasMap.get("caller_name");
            callId = extrasMap.get("callId");
            referenceId = extrasMap.get("referenceId");
            callerPicUrl = extrasMap.get("caller_pic_key");
            userStr = extrasMap.get("users_str");
            currentState = extrasMap.get("currentState");
            isSpeakerPhone = Objects.requireNonNull(extrasMap.get("speakerState")).equals("true");
            isMicrophoneEnabled = Objects.requireNonNull(extrasMap.get("micState")).equals("true");


            if (currentState == null)
                currentState = "rtcNone";

            // Replays the saved phase so the tones, timer and status match it; rtcNone or any
            // other value replays nothing.
            switch (currentState) {
                case "rtcConnected":
                    connected();
                    break;
                case "rtcRinging":
                    ringing();
                    break;
                case "rtcConnecting":
                    connecting();
                    break;
            }

            // Set after the replay, because connected, ringing and connecting all zero talkTime.
            // Example: currDuration 90, saved 30500 ms ago, adds 30 seconds, so talkTime becomes
            // 120.
            long duration = Long.parseLong(Objects.requireNonNull(extrasMap.get("currDuration")));
            long millis = System.currentTimeMillis() - Long.parseLong(Objects.requireNonNull(extrasMap.get("currMills")));
            long seconds = millis / 1000;
            long newDuration = duration + seconds;
            talkTime = newDuration;

        }


    }

    /**
     * Acts only on a live call whose id matches. It stops the camera and closes every publisher
     * and subscriber; on success it sets isCloseAllPc and marks the Call disposed, which reJoin
     * waits for. Errors are ignored.
     */
    void stopCallObj(String callId) {
        if (!call.isCallDisposed()) {
            if (call.getCallId().equals(callId)) {
                Lg.d(TAG, "stopCallObj close Camera and Close all Publisher and Subscriber");

                call.stopVideoCamera();

                call.closePublisherAndSubscriber(new GenericCallbacks() {
                    @Override
                    public void onSuccess(Object... args) {

                        Lg.d(TAG, "stopCallObj close all peer connection Successfully");
                        isCloseAllPc = true;
                        call.setCallDisposed(true);

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } else {
            Lg.e(TAG, "Call Object is already disposed");

        }
    }

    /**
     * Runs on the thread started by onIceFailed and calls itself after each attempt until
     * reJoinTry passes rejoinMaxTry or rejoin is switched off; with a limit of 5, it tries with
     * reJoinTry from 0 to 5, six times.
     */
    void reJoin(String callIdFromRejoinMsg) {
        if (reJoinTry > rejoinMaxTry || !isReJoinEnabled) return; // check if we've run out of retry attempts
        try {

            // Waits rejoinWaitForServer plus reJoinTry + 2 milliseconds; the first attempt sleeps
            // 10000 + 2 = 10002 ms.
            Thread.sleep(rejoinWaitForServer + (reJoinTry + 2));
            boolean isSocketConnected = false;
            try {
                isSocketConnected = MessageService.getInstance().isSocketConnected();
                Lg.d(TAG, "isSocket Connected: " + isSocketConnected);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Joins again only when the old peer connections have closed, the socket is up, rejoin
            // is still wanted, the screen is alive, and the user has not hung up.
            if (isCloseAllPc && isSocketConnected && isReJoinEnabled && isRtcActivityAlive && !callDisconnected) {
                try {
                    Lg.d(TAG, "Join Again");

                    // If disposal has not finished, it is tried again; when it still has not
                    // finished, this attempt returns and the retries end.
                    if (!call.isCallDisposed())
                        stopCallObj(callIdFromRejoinMsg);
                    if (!call.isCallDisposed()) {
                        return;
                    }
                    // The old tiles are removed, and the new Call gets the same listeners as an
                    // incoming call.
                    removeAllRemoteVideos();
                    call = CallService.getInstance().joinCall(threadId, callIdFromRejoinMsg, threadType, isVideoCall, rootEglBase, context);
                    addEventHandler(call, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isReJoinEnabled = false;
                reJoinTry = 0;
            }
            // count this attempt before retrying so the limit is reached
            reJoinTry++;
            reJoin(callIdFromRejoinMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Judges quality on the first tick and then every 20 ticks, averaging the 20 samples summed
     * since the last evaluation. Example: 6000 KB summed gives 300 KB per tick, which is MODERATE
     * and level 1. On the first tick the sum is 0, so the single sample is used instead.
     */
    private void networkObserver() {

        bandWidthMeasure();

        if (simulcastTimeInterVal == 20 || simulcastTimeInterVal == 0) {
            simulcastTimeInterVal = 0;
            float avgSpeed = totalNetSpeedOfTenSecond;
            if (avgSpeed > 0) {
                avgSpeed = avgSpeed / 20;
            } else {
                avgSpeed = currentNetSpeed;
            }
            ConnectionQuality quality = checkConnectionQuality(avgSpeed);
            updateSignalStrengthInUi(quality);
            Lg.d(TAG, "Data Details Quality:" + quality);

            // Low data mode forces the request down to POOR after the icon is set, so the icon
            // still shows the measured quality.
            if (P.getLowDataModeFromSettingsPref(context)) {
                Lg.d(TAG, "Low data mode is enabled in settings activity");
                quality = ConnectionQuality.POOR;
            }
            sendSimulcastRequest(quality);

            totalNetSpeedOfTenSecond = 0;
        }
        simulcastTimeInterVal += 1;
    }

    private void bandWidthMeasure() {
        // TrafficStats gives the bytes received and sent by this app's uid, and differences
        // between one-second ticks give the rates. Example: received bytes rising by 524288 give
        // 512 KB for that tick.
        int UID = getApplicationInfo().uid;
        long downloaded = TrafficStats.getUidRxBytes(UID);
        long uploaded = TrafficStats.getUidTxBytes(UID);
        long totalData = downloaded + uploaded;

        Lg.d(TAG, "Data Details downloaded: " + downloaded + "KB" + " uploaded: " + uploaded + "KB" + " Total: " + totalData);

        // The first tick only records the counters, so nothing is added or measured until a
        // previous value exists.
        if (previousTotalData > 0) {
            totalDataUsesInSingleCall = totalDataUsesInSingleCall + (totalData - previousTotalData);
        }
        previousTotalData = totalData;

        float currentDownloadSpeed = 0;
        if (previousDataReceived > 0) {
            currentDownloadSpeed = (downloaded - previousDataReceived) / 1024F;//KBps
        }
        previousDataReceived = downloaded;

        float currentUploadSpeed = 0;
        if (previousDataSent > 0) {
            currentUploadSpeed = (uploaded - previousDataSent) / 1024F;  //KBps
        }
        previousDataSent = uploaded;
        currentNetSpeed = currentUploadSpeed + currentDownloadSpeed;
        totalNetSpeedOfTenSecond = totalNetSpeedOfTenSecond + currentNetSpeed;

        Lg.d(TAG, "Data Details Speed upload speed: " + currentUploadSpeed + "KBps" + " download speed: " + currentDownloadSpeed + "KBps" + " Current speed: " + currentNetSpeed);
    }

    /**
     * Example: 100 gives POOR, 300 gives MODERATE, 1500 gives GOOD and 2500 gives EXCELLENT.
     */
    private ConnectionQuality checkConnectionQuality(float speed) {
        ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
        if (speed < 150) {
            connectionQuality = ConnectionQuality.POOR;
        } else if (speed < 550) {
            connectionQuality = ConnectionQuality.MODERATE;
        } else if (speed < 2000) {
            connectionQuality = ConnectionQuality.GOOD;
        } else if (speed > 2000) {
            connectionQuality = ConnectionQuality.EXCELLENT;
        }
        return connectionQuality;
    }

    /**
     * POOR and UNKNOWN map to level 0, MODERATE to 1, and GOOD and EXCELLENT to 2. The request is
     * sent only when the level changes, and simulcastLevel starts at 0, so a call that stays poor
     * never sends one.
     */
    private void sendSimulcastRequest(ConnectionQuality connectionQuality) {
        int currentSimulcastLevel = 0;
        switch (connectionQuality) {
            case MODERATE:
                currentSimulcastLevel = 1;
                break;
            case GOOD:
            case EXCELLENT:
                currentSimulcastLevel = 2;
                break;
            case UNKNOWN:
                Lg.d(TAG, "Unknown");
                break;
            default:
                break;
        }
        if (simulcastLevel != currentSimulcastLevel) {
            try {
                simulcastLevel = currentSimulcastLevel;
                CallService.getInstance().requestSimulcast(simulcastLevel);
                Lg.d(TAG, "Simulcast move to level: " + simulcastLevel);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void updateSignalStrengthInUi(ConnectionQuality connectionQuality) {

        // Posted through runOnUiThread; UNKNOWN falls to the default branch and its unknown icon.
        runOnUiThread(() -> {

           /*        < 150KB/s" = "POOR connection"
                    "150-550KB/s" = "MODERATE connection"
                    "550-2000KB/s" = "GOOD connection"
                                        or
                    "2000KB/s+" = "EXCELLENT connection"
*/

            switch (connectionQuality) {
                case POOR:
                    ivSimulcastRequest.setImageResource(R.drawable.ic_signal_poor_24dp);
                    break;
                case MODERATE:
                    ivSimulcastRequest.setImageResource(R.drawable.ic_signal_moderate_24dp);
                    break;
                case GOOD:
                    ivSimulcastRequest.setImageResource(R.drawable.ic_signal_good_24dp);
                    break;
                case EXCELLENT:
                    ivSimulcastRequest.setImageResource(R.drawable.ic_signal_excellent_24dp);
                    break;
                default:
                    ivSimulcastRequest.setImageResource(R.drawable.ic_signal_unknown_24dp);
                    break;
            }
        });
    }

    /**
     * Ordered from worst to best, with UNKNOWN for a speed that matches no threshold.
     */
    private enum ConnectionQuality {
        POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN
    }

    /**
     * Recycler Touch listener and its click listener
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Turns taps on recycler children into ClickListener calls. onSingleTapUp returning true
         * makes onInterceptTouchEvent report a click for the child under the finger, and returning
         * false lets the recycler keep handling scrolls. Long presses are forwarded through
         * onLongPress.
         */
        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callbacks that receive the touched child view and its adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Forwards frames to a target that can change while frames arrive. Both methods are
     * synchronized, so once setTarget returns no frame reaches the old target. With no target, the
     * frame is handed back through renderFrameDone so it is not held.
     */
    public static class ProxyRenderer implements VideoRenderer.Callbacks {
        private static String TAG = ProxyRenderer.class.getSimpleName();
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                Lg.d(TAG, "Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }


    }

    /**
     * Works the same way for local frames: target swaps are synchronized, and frames are dropped
     * while the target is null, as after disconnect.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized void setTarget(VideoSink target) {
            this.target = target;
        }
    }

}
