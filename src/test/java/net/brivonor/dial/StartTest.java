package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.NavigationActivity;

import org.junit.Test;

public class StartTest extends JobTest {
    private Activity launch() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
    }

    @Test
    public void splashShowsTheServersVersionAndRoutesToSignInWithoutSession() throws Exception {
        Activity splash = launch();
        waitUntil("version from server", 5_000,
                () -> ((TextView) splash.findViewById(R.id.tvVersionSplash)).getText().toString().contains("1.0"));
        pump(1_000);
        assertEquals(Access2ActivityWithGoogle.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashRoutesASignedInUserToTheHub() throws Exception {
        signIn("8801711000001");
        assertEquals("8801711000001", P.getUserName(context));
        Activity splash = launch();
        pump(1_000);
        Intent next = nextStarted(splash);
        while (next != null && !next.getComponent().getClassName().equals(NavigationActivity.class.getName())) {
            next = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(next != null);
    }
}
