package net.brivonor.dial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job tests with other users on the server stand-in (see Peer): helpers for the hub, started screens and dialogs. */
public abstract class PeerJobTest extends JobTest {
    static final String ME = "8801711000001", ANN = "8801711000002", BOB = "8801711000003", CAT = "8801711000004";

    /** The app's database and caches are static and outlive a test; each test starts with none, as a fresh install. */
    @Before
    public void freshAppData() {
        AppDatabase.getDatabase(context).clearAllTables();
        CacheManager.clearAllCache();
    }

    /** The hub as after sign-in, with its socket connected (the push token stored as the push service leaves it). */
    protected NavigationActivity hub() {
        P.setFCMDeviceToken(context, "token-of-this-phone");
        NavigationActivity hub = start(NavigationActivity.class, new Intent(context, NavigationActivity.class).putExtra("navigation_init", true)).get();
        waitUntil("app socket", 10_000, () -> {
            try {
                return MessageService.getInstance().isSocketConnected();
            } catch (Exception e) {
                return false;
            }
        });
        drain();
        return hub;
    }

    /** The profile of a contact who uses the app, opened as the Contacts tab opens it. */
    protected Intent profileOf(Peer p) throws Exception {
        JSONObject u = p.json("GET", "/api/v1/user/" + p.phone + "/profile", null).getJSONObject("data");
        String name = u.getString("name");
        OiiUser user = new OiiUser(new JSONObject().put("username", p.phone).put("id", p.phone).put("name", name)
                .put("proPicLarge", u.optString("proPicLarge")).put("proPicSmall", u.optString("proPicSmall")));
        return new Intent(context, UserProfileActivity.class).putExtra("threadType", "oneToOne").putExtra("_is_app_user", true)
                .putExtra("phonebook_name", name).putExtra("name", name).putExtra("threadTitle", name).putExtra("threadSubtitle", p.phone)
                .putExtra("callee_username", p.phone).putExtra("users_str", "[\"" + p.phone + "\"]").putExtra("_oii_user_item", user);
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
