/*
 * Carries a SIP notice: a type with an optional registration state and an optional call. The
 * shorter constructors chain to the three-argument one, so each event usually holds only one of
 * the two values and the other is null.
 */
package com.jalrilin.ducommcore.eventbus;

import com.jalrilin.ducommcore.utils.C;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class SipEvent {

    private C.SipEventType type;
    private LinphoneCore.RegistrationState regState;
    private LinphoneCall linphoneCall;

    public SipEvent(C.SipEventType type) {
        // The cast is needed because a bare null would match both two-argument overloads. It picks
        // the call form.
        this(type, (LinphoneCall) null);
    }

    /**
     * Registration state is null for call events.
     */
    public SipEvent(C.SipEventType type, LinphoneCall call) {
        this(type, null, call);
    }

    /**
     * Call is null for registration events.
     */
    public SipEvent(C.SipEventType type, LinphoneCore.RegistrationState regState) {
        this(type, regState, null);
    }

    public SipEvent(C.SipEventType type, LinphoneCore.RegistrationState regState,
                    LinphoneCall linphoneCall) {
        this.type = type;
        this.regState = regState;
        this.linphoneCall = linphoneCall;
    }

    public LinphoneCore.RegistrationState getRegState() {
        return regState;
    }

    public LinphoneCall getLinphoneCall() {
        return linphoneCall;
    }

    public C.SipEventType getType() {
        return type;
    }

}
