// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One account, one call at a time. Registration succeeds when the account has a password and the
 * proxy host is a plain host name with an optional port; every state change is reported at once
 * to the listener on the caller's thread.
 */
public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    static volatile LinphoneCore running;
    private final LinphoneCoreListener listener;
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private LinphoneCall currentCall;
    private boolean micMuted;
    private boolean speakerEnabled;

    public LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
        running = this;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public void clearAuthInfos() {
        authInfos.clear();
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        cfg.core = this;
        proxyConfigs.add(cfg);
        apply(cfg);
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        proxyConfigs.remove(cfg);
        if (defaultProxyConfig == cfg) defaultProxyConfig = null;
        cfg.core = null;
        if (cfg.isRegistered()) setRegistrationState(cfg, RegistrationState.RegistrationCleared);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.registerEnabled()) register(cfg);
        }
    }

    void apply(LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled()) {
            register(cfg);
        } else if (cfg.isRegistered()) {
            setRegistrationState(cfg, RegistrationState.RegistrationCleared);
        }
    }

    private void register(LinphoneProxyConfig cfg) {
        setRegistrationState(cfg, RegistrationState.RegistrationProgress);
        boolean accepted = false;
        // Registration is accepted when any stored auth info's username equals the account's user
        // name, with no server involved, whereas liblinphone sends REGISTER to the proxy and the
        // registrar's answer decides.
        for (LinphoneAuthInfo info : authInfos) {
            if (info.username.equals(cfg.getAddress().getUserName()) && !info.password.isEmpty()
                    && cfg.proxy.getDomain().matches("[A-Za-z0-9.-]+(:[0-9]+)?")) {
                accepted = true;
            }
        }
        setRegistrationState(cfg, accepted ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed);
    }

    private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state) {
        cfg.state = state;
        listener.registrationState(this, cfg, state, state.toString());
    }

    /** Calls a number (or a full SIP URI) through the default account. */
    public LinphoneCall invite(String destination) {
        // A second call gives null here, whereas liblinphone can hold several calls at once.
        if (currentCall != null) return null;
        String domain = defaultProxyConfig == null ? "" : defaultProxyConfig.getAddress().getDomain();
        LinphoneCall call = new LinphoneCall(new LinphoneAddress(
                destination.contains("@") ? destination : "sip:" + destination + "@" + domain));
        currentCall = call;
        setCallState(call, LinphoneCall.State.OutgoingInit);
        if (defaultProxyConfig == null || !defaultProxyConfig.isRegistered()) {
            end(call);
            return call;
        }
        setCallState(call, LinphoneCall.State.OutgoingProgress);
        setCallState(call, LinphoneCall.State.OutgoingRinging);
        return call;
    }

    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    public void acceptCall(LinphoneCall call) {
        if (call == currentCall && call.state == LinphoneCall.State.IncomingReceived) {
            setCallState(call, LinphoneCall.State.Connected);
        }
    }

    public void terminateCall(LinphoneCall call) {
        if (call == currentCall) end(call);
    }

    /** Plays the tone locally; the stand-in has no audio. */
    public void playDtmf(char number, int duration) {
    }

    /**
     * The digit is only recorded for FarEnd.receivedDtmf, whereas liblinphone sends it over the
     * call; with no call up, the digit is dropped.
     */
    public void sendDtmf(char number) {
        if (currentCall != null) currentCall.dtmfSent.append(number);
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    /**
     * The flag is only stored here, whereas liblinphone also silences the microphone.
     */
    public void muteMic(boolean isMuted) {
        micMuted = isMuted;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /**
     * The flag is only stored here, whereas liblinphone also routes call audio to the loudspeaker.
     */
    public void enableSpeaker(boolean value) {
        speakerEnabled = value;
    }

    public void destroy() {
        if (currentCall != null) end(currentCall);
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.isRegistered()) setRegistrationState(cfg, RegistrationState.RegistrationCleared);
        }
        if (running == this) running = null;
    }

    LinphoneCall receiveCall(String number) {
        if (currentCall != null || defaultProxyConfig == null || !defaultProxyConfig.isRegistered()) return null;
        currentCall = new LinphoneCall(new LinphoneAddress(
                "sip:" + number + "@" + defaultProxyConfig.getAddress().getDomain()));
        setCallState(currentCall, LinphoneCall.State.IncomingReceived);
        return currentCall;
    }

    void remoteAnswer() {
        LinphoneCall call = currentCall;
        if (call != null && call.state == LinphoneCall.State.OutgoingRinging) {
            setCallState(call, LinphoneCall.State.Connected);
        }
    }

    void remoteHangUp() {
        if (currentCall != null) end(currentCall);
    }

    private void end(LinphoneCall call) {
        currentCall = null;
        setCallState(call, LinphoneCall.State.CallEnd);
        setCallState(call, LinphoneCall.State.Released);
    }

    private void setCallState(LinphoneCall call, LinphoneCall.State state) {
        call.state = state;
        listener.callState(this, call, state, state.toString());
    }
}
