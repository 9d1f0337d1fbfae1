/*
 * A singleton guarded by the class lock: createAndStart builds it once, the getters read it, and
 * destroy clears it so that a later createAndStart builds a fresh core. The manager passes itself
 * to the core at construction, and its two callbacks turn engine states into C.SipEventType values
 * posted on the default EventBus.
 */
package com.jalrilin.ducommcore.sip.linphone;

import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.eventbus.SipEvent;
import com.jalrilin.ducommcore.sip.S;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;

import org.greenrobot.eventbus.EventBus;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the process-wide LinphoneCore and listens to it: registration states update S and are posted
 * as REG_STATE, call states are posted as the matching SipEvent, and an incoming call opens the SIP
 * ring screen.
 */
public class LinphoneManager implements LinphoneCoreListener {
    private static final String TAG = "LinphoneManager";
    private static LinphoneManager instance;
    private final Context context;
    private final LinphoneCore lc;

    /**
     * Keeps the application context, so the static instance holds no activity, and
     * showIncomingCall can start an activity from it.
     */
    private LinphoneManager(Context context) {
        this.context = context.getApplicationContext();
        lc = new LinphoneCore(this);
    }

    /**
     * Later calls, even with another context, are ignored while an instance exists; the lock stops
     * two cores being built.
     */
    public static synchronized void createAndStart(Context context) {
        if (instance == null) {
            instance = new LinphoneManager(context);
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Throws a RuntimeException when the manager is not running.
     */
    public static synchronized LinphoneCore getLc() {
        if (instance == null) {
            throw new IllegalStateException("LinphoneManager not instantiated yet");
        }
        return instance.lc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.lc;
    }

    /**
     * Clears the instance under the lock before destroying the core outside it. Other threads are
     * not blocked during teardown, the getters see no manager at once, and concurrent destroy
     * calls destroy the core only once.
     */
    public static void destroy() {
        LinphoneManager manager;
        synchronized (LinphoneManager.class) {
            manager = instance;
            instance = null;
        }
        if (manager != null) {
            manager.lc.destroy();
        }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        Lg.d(TAG, "registrationState: " + state);
        // S is updated before the event is posted.
        S.setRegistrationState(state);
        EventBus.getDefault().post(new SipEvent(C.SipEventType.REG_STATE, state));
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        Lg.d(TAG, "callState: " + state + " callId: " + call.getCallLog().getCallId());
        C.SipEventType type;
        switch (state) {
            case IncomingReceived:
                // An incoming call opens the ring screen and posts no SipEvent.
                showIncomingCall(call);
                return;
            case OutgoingInit:
                type = C.SipEventType.OUTGOING_INIT;
                break;
            case OutgoingProgress:
                type = C.SipEventType.OUTGOING_PROGRESS;
                break;
            case OutgoingRinging:
                type = C.SipEventType.OUTGOING_RINGING;
                break;
            case OutgoingEarlyMedia:
                type = C.SipEventType.OUTGOING_EARLYMEDIA;
                break;
            case Connected:
                type = C.SipEventType.CALL_CONNECTED;
                break;
            case CallEnd:
                type = C.SipEventType.CALL_END;
                break;
            case Released:
                type = C.SipEventType.CALL_RELEASED;
                break;
            // Any other state posts nothing.
            default:
                return;
        }
        EventBus.getDefault().post(new SipEvent(type, call));
    }

    private void showIncomingCall(LinphoneCall call) {
        String number = call.getRemoteAddress().getUserName();
        Intent intent = new Intent("net.brivonor.dial.activity.SIPIncomingActivity.IN_CALL");
        // Needed because the application context, not an activity, starts the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("callId", call.getCallLog().getCallId());
        intent.putExtra("username", number);
        // The remote user name fills both username and displayName.
        intent.putExtra("displayName", number);
        context.startActivity(intent);
    }
}
