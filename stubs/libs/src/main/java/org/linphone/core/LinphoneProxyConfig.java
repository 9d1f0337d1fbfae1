// Stand-in for the liblinphone SIP engine (org.linphone.core, old 3.x Java API): no network, the
// registrar and the far end are simulated in LinphoneCore and driven by a run through FarEnd.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final LinphoneAddress identity;
    final LinphoneAddress proxy;
    private boolean registerEnabled;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    LinphoneCore core;

    public LinphoneProxyConfig(String identity, String proxy, boolean enableRegister) {
        this.identity = new LinphoneAddress(identity);
        this.proxy = new LinphoneAddress(proxy);
        this.registerEnabled = enableRegister;
    }

    public LinphoneAddress getAddress() {
        return identity;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    /** Applies the changes: registers, or unregisters when registration was turned off. */
    public void done() {
        if (core != null) core.apply(this);
    }
}
