// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;

    public LinphoneAuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
