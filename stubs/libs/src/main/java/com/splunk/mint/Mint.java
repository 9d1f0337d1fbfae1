// Stand-in for the Splunk MINT crash reporter: no reports are sent.
package com.splunk.mint;

import android.app.Application;

public final class Mint {
    private Mint() {}

    public static void initAndStartSession(Application application, String apiKey) {}
}
