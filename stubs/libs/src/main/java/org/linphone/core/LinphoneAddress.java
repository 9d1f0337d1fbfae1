// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

/** A SIP URI such as sip:user@host:port;transport=tcp, optionally in angle brackets. */
public class LinphoneAddress {
    private final String userName;
    private final String domain;

    LinphoneAddress(String uri) {
        String rest = uri.replace("<", "").replace(">", "");
        rest = rest.substring(rest.indexOf(':') + 1);
        int at = rest.indexOf('@');
        userName = at < 0 ? null : rest.substring(0, at);
        rest = rest.substring(at + 1);
        domain = rest.contains(";") ? rest.substring(0, rest.indexOf(';')) : rest;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }
}
