/*
 * Runs the app in Robolectric against a stub server on port 8090, with native graphics on a
 * 360x640 dp mdpi screen. It starts the manifest's launcher activity and, for 50 rounds, replaces
 * the current activity with any activity it starts. It prints the last activity's class and title
 * and its visible view tree, renders the decor view into target/screenshots/screen.png, and stops
 * the server. It asserts nothing.
 */
package net.brivonor.dial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.brivonor.dial.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the server stand-in on its default port and the app from its manifest's launcher, follows the screens it opens, prints the last one and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShowScreen {
    static {
        // Set in a static block so the property is in place before any app class reads it.
        System.setProperty("java.vm.name", "Dalvik"); // as on a device: Retrofit's callbacks come on the main thread
    }

    @Test
    public void show() throws Exception {
        StubServer server = StubServer.start(8090);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each round sleeps 100 ms of real time so background network replies can arrive, then
        // runs 100 ms of main-looper time; over all 50 rounds that is about 5 s of each.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents with no component are not followed, and at most one started activity is
            // taken per round.
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        System.out.println("activity: " + activity.getClass().getName() + "  title=" + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size, so the PNG matches the configured
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getAbsolutePath());
        server.stop();
    }

    private static void print(View v, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only positive ids get a name; NO_ID and other ids of zero or below print no id at all.
        String id = v.getId() != View.NO_ID && v.getId() > 0 ? " #" + name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        try {
            // getResourceEntryName throws for ids with no resource entry, such as ids made at
            // runtime; the number is printed instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toString(v.getId());
        }
    }
}
