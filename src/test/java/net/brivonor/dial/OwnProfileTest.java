package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.utils.P;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;

import net.brivonor.dial.activity.OwnProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class OwnProfileTest extends PeerJobTest {
    /**
     * Assigned in each test right after signIn; onServer reads through it, so it must be set
     * before any server check.
     */
    private Peer me;

    /**
     * The hub comes first so the app socket is connected and earlier started activities are
     * drained; the 300 ms pump lets the screen load the server's profile before the test reads it.
     */
    private OwnProfileActivity openProfile() {
        hub();
        OwnProfileActivity profile = start(OwnProfileActivity.class, new Intent(context, OwnProfileActivity.class)).get();
        pump(300);
        return profile;
    }

    private JSONObject onServer() throws Exception {
        // Reads the profile with the app's own cookie and returns only its "data" object, so the
        // test sees exactly what the app saved.
        return me.json("GET", "/api/v1/user/" + ME + "/profile", null).getJSONObject("data");
    }

    private String text(Activity a, int id) {
        // The id must name a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a row, types value into its input dialog and confirms; returns the dialog. */
    private MaterialDialog edit(OwnProfileActivity profile, int row, String value) {
        profile.findViewById(row).performClick();
        // dialog() returns the latest MaterialDialog shown, so this relies on the tap having
        // opened the row's input dialog.
        MaterialDialog d = dialog();
        d.getInputEditText().setText(value);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // One second lets the update request and its callback finish before the caller checks the
        // dialog and the row.
        pump(1_000);
        return d;
    }

    @Test
    public void showsTheServersProfileAndEditsNamesAddressNidAndBirthDate() throws Exception {
        signIn(ME);
        me = Peer.asApp(server, ME);
        // The form body is URL-encoded, so "Lane+1" is stored as "Lane 1", as the first assertion
        // expects.
        me.form("PATCH", "/api/v1/user/" + ME + "/info", "address=Lane+1&nid=1234567890");
        OwnProfileActivity profile = openProfile();
        assertEquals("Lane 1", text(profile, R.id.tvAddressProfile));
        assertEquals("1234567890", text(profile, R.id.tvNidNoProfile));
        assertEquals(ME, text(profile, R.id.tvPhoneProfile));
        assertEquals("unverified", text(profile, R.id.tvNidVerificationStatus));

        // A one-letter name ("M") leaves the confirm button disabled, while the two-letter "Mo"
        // below is accepted, so a single character is below the screen's limit.
        profile.findViewById(R.id.llDisplayNameProfile).performClick();
        dialog().getInputEditText().setText("M");
        pump(100);
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog().dismiss();

        // Each pair is the clickable row and the text view that shows its value; values[i] is
        // typed into rows[i] in this order.
        int[][] rows = {{R.id.llDisplayNameProfile, R.id.tvDisplayNameProfile}, {R.id.llFullNameProfile, R.id.tvFullNameProfile},
                {R.id.llAddressProfile, R.id.tvAddressProfile}, {R.id.llNidNoProfile, R.id.tvNidNoProfile}};
        String[] values = {"Mo", "Mohammad Rahman", "House 7, Road 2", "19901234567"};
        for (int i = 0; i < rows.length; i++) {
            MaterialDialog d = edit(profile, rows[i][0], values[i]);
            // A successful save closes the dialog; the failure test below checks that it stays
            // open instead.
            assertFalse(d.isShowing());
            assertEquals(values[i], text(profile, rows[i][1]));
        }
        JSONObject saved = onServer();
        assertEquals("Mo", saved.getString("name"));
        assertEquals("Mohammad Rahman", saved.getString("fullName"));
        assertEquals("House 7, Road 2", saved.getString("address"));
        assertEquals("19901234567", saved.getString("nid"));

        profile.findViewById(R.id.llDobProfile).performClick();
        pump(300);
        // The picker fragment is looked up by its tag, and onDateSet is called directly rather
        // than through the picker's own UI.
        DatePickerDialog picker = (DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is zero-based, so (1990, 2, 15) means 15 March and is shown and stored as
        // "1990-03-15".
        profile.onDateSet(picker, 1990, 2, 15);
        pump(1_000);
        assertEquals("DOB Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("1990-03-15", text(profile, R.id.tvDobProfile));
        assertEquals("1990-03-15", onServer().getString("dateOfBirth"));
    }

    /**
     * Taps an upload icon, answers the picker it started with RESULT_OK and the file path in
     * TEMP_PIC_PATH, then waits up to 10 s for the given toast. The wait checks only the latest
     * toast, so consecutive calls need different texts.
     */
    private void pickPicture(OwnProfileActivity profile, int icon, File pic, String toast) {
        profile.findViewById(icon).performClick();
        Intent getPic = nextStarted(profile);
        shadowOf(profile).receiveResult(getPic, Activity.RESULT_OK, new Intent().putExtra("TEMP_PIC_PATH", pic.getAbsolutePath()));
        waitUntil(toast, 10_000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void picturesUploadThenUpdateAndVerifiedNidLocksItsPictures() throws Exception {
        signIn(ME);
        me = Peer.asApp(server, ME);
        me.form("PATCH", "/api/v1/user/" + ME + "/info", "nid=1234567890");
        OwnProfileActivity profile = openProfile();
        // An 8x8 PNG that the bitmap decoder accepts, reused for every picture slot.
        File pic = new File(context.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(profile, R.id.ivGalleryUpdateProfile, pic, "Picture Updated");
        pickPicture(profile, R.id.ivGalleryUpdateNidFrontProfile, pic, "NID FRONT Updated");
        pickPicture(profile, R.id.ivCamUpdateNidBackProfile, pic, "NID BACK Updated");
        // The passport picture is picked inline rather than through pickPicture, so the
        // placeholder can be checked before the upload finishes.
        profile.findViewById(R.id.ivGalleryUpdatePPProfile).performClick();
        shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, new Intent().putExtra("TEMP_PIC_PATH", pic.getAbsolutePath()));
        // Right after the result arrives, the passport image view still shows the user_ps_image
        // resource.
        assertEquals(R.drawable.user_ps_image, shadowOf(((ImageView) profile.findViewById(R.id.ivPPProfile)).getDrawable()).getCreatedFromResId());
        waitUntil("passport", 10_000, () -> "Passport Size Picture Updated".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject saved = onServer();
        // The server holds the same upload keys the app stored in P; proPicLarge only has to end
        // with its key.
        assertEquals(P.getNidFrontPicKey(context), saved.getString("nidPhotoFront"));
        assertEquals(P.getPassportSizePicKey(context), saved.getString("photo"));
        assertTrue(saved.getString("proPicLarge").endsWith(P.getProfilePicKey(context)));
        // Uploading NID pictures moves the status from "unverified" to "pending".
        assertEquals("pending", saved.getString("nidVerificationStatus"));

        server.setUserField(ME, "nidVerificationStatus", "verified");
        profile.finish();
        profile = openProfile();
        assertEquals("verified", text(profile, R.id.tvNidVerificationStatus));
        profile.findViewById(R.id.ivGalleryUpdateNidBackProfile).performClick();
        // Once verified, the NID picture icons show the already-verified message and start no
        // picker.
        assertEquals(context.getString(R.string.already_verified_str), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsRefusedAndNothingIsUploaded() throws Exception {
        signIn(ME);
        me = Peer.asApp(server, ME);
        OwnProfileActivity profile = openProfile();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the decoder refuses what is no image, as a device's does
        File notAPicture = new File(context.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            // The file has a .png name but text content, so only the decoder can reject it.
            out.write("not a picture".getBytes());
        }
        pickPicture(profile, R.id.ivGalleryUpdateProfile, notAPicture, "Could not load the image");
        assertFalse(profile.isFinishing());
        // optString yields "" when the field is absent, so this holds whether the server left
        // proPicLarge empty or omitted it.
        assertEquals("", onServer().optString("proPicLarge"));
    }

    @Test
    public void aFailedUpdateKeepsTheDialogAndSaysSo() throws Exception {
        signIn(ME);
        me = Peer.asApp(server, ME);
        me.form("PATCH", "/api/v1/user/" + ME + "/info", "address=Lane+1");
        OwnProfileActivity profile = openProfile();
        // With the server stopped, the address update cannot succeed.
        server.stop();
        MaterialDialog d = edit(profile, R.id.llAddressProfile, "Road 9");
        // String.valueOf turns a missing toast into "null", so the check never throws before a
        // toast appears.
        waitUntil("error", 10_000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error!"));
        // On failure the dialog stays open, and both the row and the locally stored address keep
        // the old "Lane 1".
        assertTrue(d.isShowing());
        assertEquals("Lane 1", text(profile, R.id.tvAddressProfile));
        assertEquals("Lane 1", P.getAddress(context));
    }
}
