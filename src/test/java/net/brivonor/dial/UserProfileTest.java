/*
 * Exercises the user-profile screen under Robolectric against a server that the test peers also
 * use. The first test uploads a generated picture for Ann and checks that her name, picture and
 * online text appear. It then checks that the message button and both call buttons start the chat
 * and call screens with the direct thread's id. The second test confirms Mute from the options
 * menu, then checks both the server's thread flag and the menu item's new title.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;

import java.io.ByteArrayOutputStream;

import io.socket.client.Socket;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.RtcActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class UserProfileTest extends PeerJobTest {
    @Test
    public void showsNamePictureAndPresenceAndOpensChatAndCalls() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to PNG gives real image bytes to upload as Ann's picture, so
        // the profile can later show a decoded image rather than a resource.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ann.profilePicture(png.toByteArray());
        Peer.inContacts(context, ann);
        hub();
        UserProfileActivity profile = start(UserProfileActivity.class, profileOf(ann)).get();
        pump(1_000);
        assertEquals("Ann", ((SubtitleCollapsingToolbarLayout) profile.findViewById(R.id.toolbar_layout)).getTitle().toString());
        ImageView picture = profile.findViewById(R.id.ivUserPui);
        // Robolectric reports -1 from getCreatedFromResId for a drawable not built from a resource
        // id, so the wait ends only once the uploaded picture is shown, not a placeholder.
        waitUntil("picture loaded", 10_000, () -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);
        // Ann has not connected at this point, so the presence text is expected to be empty.
        assertEquals("", ((TextView) profile.findViewById(R.id.tvOnlinePui)).getText().toString());

        Socket annOnline = ann.connect();
        try {
            waitUntil("Ann online", 10_000, () -> profile.getString(R.string.online)
                    .equals(((TextView) profile.findViewById(R.id.tvOnlinePui)).getText().toString()));
        } finally {
            // Closing in finally keeps Ann's connection from outliving this check even when the
            // wait times out.
            annOnline.close();
        }
        // The direct thread's id is read from the server as Ann so it can be compared with the
        // extras of the screens started below.
        String dm = ann.json("GET", "/api/v1/thread/dm/" + ANN + "/" + ME, null).getJSONObject("data").getString("threadId");

        profile.findViewById(R.id.btnMsgPui).performClick();
        Intent chat = nextStarted(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(dm, chat.getStringExtra("threadId"));

        profile.findViewById(R.id.btnAudioCallPui).performClick();
        // With no microphone permission granted, the first call click must start nothing, and a
        // denial fed back through onRequestPermissionsResult must show the refusal toast.
        assertNull(shadowOf(profile).getNextStartedActivity());
        profile.onRequestPermissionsResult(501, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denial!\nCan't call anyone.", ShadowToast.getTextOfLatestToast());
        // With both permissions granted, the loop below expects each click to start a call screen
        // at once.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Audio runs first, then video; passing !video as the default to getBooleanExtra makes a
        // missing isVideoCall extra fail the check in both rounds.
        for (boolean video : new boolean[]{false, true}) {
            profile.findViewById(video ? R.id.btnVideoCallPui : R.id.btnAudioCallPui).performClick();
            Intent call = nextStarted(profile);
            assertEquals(RtcActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("call_OUT", call.getStringExtra("call_IO"));
            assertEquals(dm, call.getStringExtra("threadId"));
            assertEquals(ANN, call.getStringExtra("callee_username"));
            assertEquals(video, call.getBooleanExtra("isVideoCall", !video));
        }
    }

    @Test
    public void muteFromTheProfileMenu() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann"), me = Peer.asApp(server, ME);
        hub();
        UserProfileActivity profile = start(UserProfileActivity.class, profileOf(ann)).get();
        pump(1_000);
        shadowOf(profile).clickMenuItem(R.id.action_mute);
        // The mute item is confirmed with the dialog's positive button before the thread is read
        // back from the server.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        pump(1_000);
        // The thread is read as the app's own user, and the server must now mark it muted.
        String dm = me.json("GET", "/api/v1/thread/dm/" + ME + "/" + ANN, null).getJSONObject("data").getString("threadId");
        JSONObject thread = me.json("GET", "/api/v1/thread/" + dm, null).getJSONObject("data").getJSONObject("thread");
        assertTrue(thread.getBoolean("muted"));
        // A fresh menu is created and prepared by the activity itself, so the check sees the title
        // the mute item gets the next time the menu is built.
        RoboMenu menu = new RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        profile.onPrepareOptionsMenu(menu);
        assertEquals(profile.getString(R.string.unmute), menu.findItem(R.id.action_mute).getTitle().toString());
    }
}
