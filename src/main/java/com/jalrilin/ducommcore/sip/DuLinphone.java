/*
 * Static facade over the SIP engine, holding no state: each method reaches the LinphoneCore
 * through LinphoneManager. Methods using getLC throw when the engine is down; the others do
 * nothing or report an error. The expected order is startService, setAccount, then login; logout
 * and stopService undo them.
 */
package com.jalrilin.ducommcore.sip;

import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.sip.linphone.LinphoneManager;
import com.jalrilin.ducommcore.sip.service.LinphoneService;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's entry point to the SIP engine: one account (number@domain), one call at a time.
 * Results arrive as SipEvents posted by LinphoneManager.
 */
public class DuLinphone {

    /**
     * The engine is created at once, so an account can be set right after; the service keeps it
     * alive.
     */
    public static void startService(Context context) {
        LinphoneManager.createAndStart(context);
        if (!LinphoneService.isReady()) {
            context.startService(new Intent(context, LinphoneService.class));
        }
    }

    public static void stopService(Context context) {
        // stopService only asks the system, so the engine is destroyed here at once; the service's
        // later onDestroy then has no manager left to destroy and still posts CLOSE_DIAL_ACTIVITY.
        context.stopService(new Intent(context, LinphoneService.class));
        LinphoneManager.destroy();
    }

    /**
     * Replaces any account by this one, not yet registering. useTcp forces TCP; otherwise "sips"
     * means TLS and anything else UDP.
     */
    public static void setAccount(String number, String password, String domain, boolean useTcp, String transport) {
        LinphoneCore lc = getLC();
        // Old accounts and auth infos go first, so only the new account remains.
        for (LinphoneProxyConfig cfg : lc.getProxyConfigList()) {
            lc.removeProxyConfig(cfg);
        }
        lc.clearAuthInfos();
        lc.addAuthInfo(new LinphoneAuthInfo(number, password));
        // Example: useTcp false with transport "SIPS" gives "tls", as case is ignored; useTcp true
        // gives "tcp" whatever the transport; a null transport gives "udp".
        String protocol = useTcp ? "tcp" : "sips".equalsIgnoreCase(transport) ? "tls" : "udp";
        LinphoneProxyConfig cfg = new LinphoneProxyConfig("sip:" + number + "@" + domain,
                "<sip:" + domain + ";transport=" + protocol + ">", false);
        lc.addProxyConfig(cfg);
        lc.setDefaultProxyConfig(cfg);
    }

    public static void login(String number) {
        for (LinphoneProxyConfig cfg : getLC().getProxyConfigList()) {
            // A null or unmatched number changes nothing and reports no error.
            if (number != null && number.equals(cfg.getAddress().getUserName())) {
                cfg.enableRegister(true);
                cfg.done();
            }
        }
    }

    public static void logout() {
        // Unlike login, this unregisters every account regardless of number.
        for (LinphoneProxyConfig cfg : getLC().getProxyConfigList()) {
            cfg.enableRegister(false);
            cfg.done();
        }
    }

    public static void removeAccount(String number) {
        // Only matching proxy configs are removed; auth infos stay until the next setAccount.
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;
        for (LinphoneProxyConfig cfg : lc.getProxyConfigList()) {
            if (cfg.getAddress().getUserName().equals(number)) {
                lc.removeProxyConfig(cfg);
            }
        }
    }

    /**
     * Calls are audio only; isVideo is not used.
     */
    public static void callTo(String number, boolean isVideo) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Nothing is returned; with no engine the call is silently dropped.
            lc.invite(number);
        }
    }

    public static void acceptCall(GenericCallbacks callbacks) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        // No engine and no current call both end in onError, with different messages.
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        if (call == null) {
            callbacks.onError(lc == null ? "LinphoneManager is not running" : "No call to accept");
            return;
        }
        lc.acceptCall(call);
        callbacks.onSuccess(call);
    }

    public static void hangUp() {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        if (call != null) {
            lc.terminateCall(call);
        }
    }

    public static void toggleMicro(boolean isMicMuted) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.muteMic(isMicMuted);
        }
    }

    public static void toggleSpeaker(boolean isSpeakerOn) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.enableSpeaker(isSpeakerOn);
        }
    }

    /**
     * Throws a RuntimeException when the engine is not running.
     */
    public static LinphoneCore getLC() {
        return LinphoneManager.getLc();
    }

    /**
     * For code that may run after stopService, where getLC would throw.
     */
    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }
}
