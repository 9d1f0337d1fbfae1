// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

/** Stand-in only: lets a run act as the other party of SIP calls on the running stand-in engine. */
public final class FarEnd {
    private FarEnd() {
    }

    /** An INVITE from the given number; null when no core runs, none is registered or a call is up. */
    public static LinphoneCall incomingCall(String number) {
        LinphoneCore lc = LinphoneCore.running;
        return lc == null ? null : lc.receiveCall(number);
    }

    /** The called party answers the ringing outgoing call. */
    public static void answer() {
        LinphoneCore lc = LinphoneCore.running;
        if (lc != null) lc.remoteAnswer();
    }

    /** The other party hangs up, or cancels before the call is answered. */
    public static void hangUp() {
        LinphoneCore lc = LinphoneCore.running;
        if (lc != null) lc.remoteHangUp();
    }

    /** DTMF digits the other party has received during the current call. */
    public static String receivedDtmf() {
        LinphoneCore lc = LinphoneCore.running;
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        return call == null ? "" : call.dtmfSent.toString();
    }
}
