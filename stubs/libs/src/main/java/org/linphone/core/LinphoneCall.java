// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

import java.util.UUID;

public class LinphoneCall {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected, CallEnd, Released
    }

    private final LinphoneCallLog callLog = new LinphoneCallLog(UUID.randomUUID().toString());
    private final LinphoneAddress remoteAddress;
    State state;
    final StringBuilder dtmfSent = new StringBuilder();

    LinphoneCall(LinphoneAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public LinphoneCallLog getCallLog() {
        return callLog;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }
}
