package net.brivonor.dial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import net.brivonor.dial.activity.NavigationActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job tests with other users on the server stand-in (see Peer): helpers for the hub, started screens and dialogs. */
public abstract class PeerJobTest extends JobTest {
    static final String ME = "8801711000001", ANN = "8801711000002", BOB = "8801711000003", CAT = "8801711000004";

    /** The hub as after sign-in (socket and services started); the host has no google-services configuration, so Firebase gets test options. */
    protected NavigationActivity hub() {
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("dial").build());
        NavigationActivity hub = start(NavigationActivity.class, new Intent(context, NavigationActivity.class).putExtra("navigation_init", true)).get();
        pump(1_000);
        drain();
        return hub;
    }

    /** Forgets the activities started so far. */
    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    static Intent waitForStart(Activity from) {
        Intent[] next = {null};
        waitUntil("next activity", 10_000, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The latest material dialog shown. */
    static MaterialDialog dialog() {
        MaterialDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog m) last = m;
        return last;
    }
}
