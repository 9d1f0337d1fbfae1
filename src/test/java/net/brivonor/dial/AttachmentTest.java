/*
 * Drives sending and receiving attachments in the chat screen against a test server and a peer
 * user. For sending, a gallery picture goes through GetPic's pick and crop steps before the chat
 * uploads it; then a text file goes through the file chooser, and a location through the picker
 * form. For each, the peer's received content is parsed and any URL is fetched. For receiving, the
 * peer uploads through a signed URL and sends an image and a file, which must open a full-screen
 * viewer and queue a download. A last case checks that GetPic asks for camera and storage
 * permissions before starting capture or the gallery.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.jalrilin.ducommcore.utils.C;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.GetPic;
import net.brivonor.dial.activity.ZoomableImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AttachmentTest extends ChatJobTest {
    @Before
    public void mimeTypes() {
        // The shadowed MimeTypeMap is given the png and txt mappings, since the sent messages are
        // expected to carry these mime types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Writes the bytes to a file of that name in the app cache directory and returns it.
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encodes a blank 64 by 48 RGB image with ImageIO, giving real PNG bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static int status(String url) throws Exception {
        // Reads only the HTTP status; 200 shows the object can be fetched at that URL.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** The peer uploads through the signed-URL flow and sends the file as a message of the given type. */
    private void peerSendsFile(String thread, String type, String name, String mime, byte[] bytes) throws Exception {
        // The signed request for the mime type returns the upload URL and the object key under
        // data.
        JSONObject signed = peer.get("/api/v1/file/signed-request?mimeType=" + ChatPeer.enc(mime)).getJSONObject("data");
        // The key is added as a query parameter to the signed URL used for the PUT.
        HttpURLConnection put = (HttpURLConnection) new URL(signed.getString("signedUrl") + "?key=" + signed.getString("key")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(bytes);
        // getResponseCode sends the body and waits for the reply, so a failed upload stops the
        // test here.
        assertEquals(200, put.getResponseCode());
        // The message content is a JSON string holding the name, mime type, size in bytes, key,
        // and a URL built from C.DEF_BUCKET_HEAD plus the key.
        peer.send(thread, type, new JSONObject().put("name", name).put("mimeType", mime).put("size", bytes.length)
                .put("key", signed.getString("key")).put("url", C.DEF_BUCKET_HEAD + signed.getString("key")).toString());
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndSentAFileAndALocationToo() throws Exception {
        twoUsers();
        ChatActivity chat = openChatFromProfile();
        // Both storage permissions are granted up front so the storage checks pass.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        chat.findViewById(R.id.ivGalleryMsg).performClick();
        // The chat starts GetPic with this intent; the same intent is used later to hand GetPic's
        // result back to the chat.
        Intent toGetPic = nextStarted(chat);
        GetPic getPic = Robolectric.buildActivity(GetPic.class, toGetPic).setup().get();
        Intent pick = nextStarted(getPic);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = file("gallery.png", png());
        // Returning the PNG's file URI as the pick result makes GetPic start the crop activity
        // next.
        shadowOf(getPic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = nextStarted(getPic);
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        // An empty crop result is enough for GetPic to finish with RESULT_OK and a result intent.
        // That intent is then fed to the chat as GetPic's answer.
        shadowOf(getPic).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(getPic.isFinishing());
        ShadowActivity sg = shadowOf(getPic);
        assertEquals(Activity.RESULT_OK, sg.getResultCode());
        shadowOf(chat).receiveResult(toGetPic, Activity.RESULT_OK, sg.getResultIntent());
        // Upload and send run in the background, so the peer's received messages are polled for
        // one of image type.
        waitUntil("peer gets the picture", 10_000, () -> !peer.got("message", "\"type\":\"image\"").isEmpty());
        JSONObject pic = new JSONObject(peer.got("message", "\"type\":\"image\"").get(0).getString("content"));
        assertEquals("image/png", pic.getString("mimeType"));
        assertEquals(200, status(pic.getString("url")));

        chat.findViewById(R.id.ivFileAddMsg).performClick();
        // The chooser appears as a fragment, so the looper is pumped before the fragments are
        // searched.
        pump(300);
        FileChooserDialog chooser = null;
        // If several FileChooserDialog fragments exist, the last one found is kept.
        for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments())
            if (f instanceof FileChooserDialog d) chooser = d;
        assertNotNull("file chooser shown", chooser);
        // The selection is delivered by calling the chat's callback directly with a text file,
        // rather than through the dialog's own views.
        chat.onFileSelection(chooser, file("notes.txt", "some notes".getBytes()));
        waitUntil("peer gets the file", 10_000, () -> !peer.got("message", "notes.txt").isEmpty());
        JSONObject doc = new JSONObject(peer.got("message", "notes.txt").get(0).getString("content"));
        assertEquals("file", peer.got("message", "notes.txt").get(0).getString("type"));
        assertEquals(200, status(doc.getString("url")));

        chat.findViewById(R.id.ivLocationMsg).performClick();
        Intent toPicker = nextStarted(chat);
        Activity picker = Robolectric.buildActivity(com.schibstedspain.leku.LocationPickerActivity.class, toPicker).setup().get();
        // The picker's content is read as a plain form: the first three children take latitude,
        // longitude and address, and child 4 is clicked to finish.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("23.78");
        ((EditText) form.getChildAt(1)).setText("90.4");
        ((EditText) form.getChildAt(2)).setText("Gulshan Avenue");
        form.getChildAt(4).performClick();
        // The picker's result intent is given to the chat as the answer to its start.
        shadowOf(chat).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil("peer gets the location", 5_000, () -> !peer.got("message", "\"type\":\"location\"").isEmpty());
        JSONObject loc = new JSONObject(peer.got("message", "\"type\":\"location\"").get(0).getString("content"));
        // The latitude must arrive as the number 23.78, within 1e-9.
        assertEquals(23.78, loc.getDouble("latitude"), 1e-9);
        assertEquals("Gulshan Avenue", loc.getString("address"));
    }

    @Test
    public void receivedPictureOpensFullScreenAndAReceivedFileDownloads() throws Exception {
        twoUsers();
        // The peer creates the thread with ME before the chat screen opens.
        String thread = peer.dmWith(ME);
        ChatActivity chat = openChatFromProfile();
        // Waiting for the history load to finish keeps the two new messages from racing it.
        waitUntil("history loaded", 10_000, () -> !ChatActivity.Companion.isLoading());
        peerSendsFile(thread, "image", "photo.png", "image/png", png());
        peerSendsFile(thread, "file", "report.txt", "text/plain", "quarterly".getBytes());
        // The list must hold exactly the two new messages: the image at row 0 and the file at row
        // 1.
        waitUntil("both shown", 20_000, () -> chat.getChatList().size() == 2);

        row(chat, 0).findViewById(R.id.ivImgMsg).performClick();
        Intent zoom = nextStarted(chat);
        assertEquals(ZoomableImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The viewer gets the image URL in the _url extra, and that URL must fetch with 200.
        String url = zoom.getStringExtra("_url");
        assertEquals(200, status(url));
        ZoomableImageActivity viewer = Robolectric.buildActivity(ZoomableImageActivity.class, zoom).setup().get();
        viewer.findViewById(R.id.btnCloseImage).performClick();
        assertTrue(viewer.isFinishing());

        // Only the write permission is granted before the file row is tapped; that tap must queue
        // exactly one download.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(chat, 1).findViewById(R.id.tvTypeFileMsg).performClick();
        DownloadManager dm = (DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = null;
        // No request id is assumed, so ids 0 to 4 are tried until a request is found.
        for (long id = 0; req == null && id < 5; id++) req = shadowOf(dm).getRequest(id);
        assertNotNull(req);
        Uri u = shadowOf(req).getUri();
        // The download URI must end in .plain, not the .txt of the sent name, and must still fetch
        // with 200.
        assertTrue(u.toString().endsWith(".plain"));
        assertEquals(200, status(u.toString()));
    }

    /** The next activity started from a, passing over the permission prompts. */
    private static Intent startedBesidesPrompts(Activity a) {
        // Permission requests show up as started activities with the REQUEST_PERMISSIONS action.
        // They are skipped, so only a real start, or null, is returned.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) i = shadowOf(a).getNextStartedActivity();
        return i;
    }

    @Test
    public void getPicAsksForCameraAndStorageThenCapturesAndCropsOnceGranted() throws Exception {
        // External storage is reported as mounted before the camera GetPic is built.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        GetPic cam = Robolectric.buildActivity(GetPic.class, new Intent(context, GetPic.class)
                .putExtra("_key_is_camera_capture", true)).setup().get();
        // Without the camera grant only prompts are started, and the last permission in the
        // request must be the camera.
        assertNull("no camera before the grant", startedBesidesPrompts(cam));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(cam).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[asked.requestedPermissions.length - 1]);
        shadowOf(cam.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grants are set on the shadow application first. The result is then delivered by hand
        // with GetPic's own request code and a granted result of 0.
        cam.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent capture = startedBesidesPrompts(cam);
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The capture returns with null data, so the PNG written here under C.APP_DIRECTORY is
        // what the crop step must find.
        Files.write(new File(C.APP_DIRECTORY, "Dial_image.png").toPath(), png());
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = startedBesidesPrompts(cam);
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        shadowOf(cam).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // The TEMP_PIC_PATH extra of the result intent must name a non-empty file.
        assertTrue(new File(shadowOf(cam).getResultIntent().getStringExtra("TEMP_PIC_PATH")).length() > 0);

        // With write storage denied, tapping the folder icon asks for permission instead of
        // starting the gallery. Granting it and delivering the result then starts ACTION_PICK.
        shadowOf(cam.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GetPic chooser = Robolectric.buildActivity(GetPic.class, new Intent(context, GetPic.class)).setup().get();
        chooser.findViewById(R.id.ivFolderPic).performClick();
        assertNull("no gallery while storage is not granted", startedBesidesPrompts(chooser));
        asked = shadowOf(chooser).getLastRequestedPermission();
        shadowOf(cam.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooser.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(Intent.ACTION_PICK, startedBesidesPrompts(chooser).getAction());
    }
}
