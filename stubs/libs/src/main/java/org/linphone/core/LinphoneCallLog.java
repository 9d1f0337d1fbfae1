// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

public class LinphoneCallLog {
    private final String callId;

    LinphoneCallLog(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }
}
