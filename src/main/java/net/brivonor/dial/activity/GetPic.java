/*
 * Lets the user get one picture from the camera or the image picker, optionally crop it with
 * UCrop, and return it as a PNG file. onCreate reads the intent extras, fixes the crop size, and
 * either launches a source directly or shows the chooser layout. Each source answers in
 * onActivityResult, which writes the picture into the working file picFile and then starts the
 * crop or calls finalizeResult. finalizeResult re-encodes picFile into a separate result file and
 * returns that file's absolute path to the caller. setFileName must run before picFile is used,
 * and scaleX/scaleY, picFile and scaledBmp are shared by every step.
 */
package net.brivonor.dial.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.D;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.PermissionManager;

public class GetPic extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = GetPic.class.getSimpleName();

    /**
     * Result extra holding the absolute path of the PNG written by storeTempImage.
     */
    public static final String KEY_TEMP_PIC_PATH = "TEMP_PIC_PATH";
    /**
     * Read once in onCreate. If the extra is absent, cropping stays on.
     */
    public static final String KEY_IS_TO_PIC_CROP = "_key_is_picture_crop_or_not";
    /**
     * Read in startCropImage. When true, the crop has no fixed aspect ratio and no maximum size.
     */
    public static final String KEY_IS_TO_DYNAMIC_CROP = "_key_is_picture_crop_dynamic_or_not";
    /**
     * True selects a 500x300 crop; otherwise the crop is a 200x200 square.
     */
    public static final String KEY_IS_RECT_PIC_CROP = "_key_is_rectangular_picture_crop_or_square";
    public static final String KEY_IS_CAMERA = "_key_is_camera_capture";
    public static final String KEY_IS_GALLERY = "_key_is_gallery_chosen";

    /**
     * Working file named Dial_image.png inside C.APP_DIRECTORY. It receives the camera output or
     * the gallery copy, and it is both the source and the destination of the crop.
     */
    private File picFile;
    /**
     * Result file Dial_capture.png. Its fixed name means each result replaces the previous one.
     */
    private File picFileTemp;
    private Bitmap scaledBmp;
    /**
     * Crop aspect ratio and maximum result size, also used as the exact size for pictures loaded
     * through loadNetImageFromGallery.
     */
    private double scaleX = 200, scaleY = 200;
    private Uri mImageCaptureUri;
    /**
     * Stays null until setFileName runs. A name shorter than 10 characters is replaced;
     * "Dial_image.png" has 14, so later calls keep it.
     */
    private String picFileName;
    private boolean isToCrop = true, promptCrop = true;
    /**
     * Request codes must differ from each other so the result callbacks can switch on them;
     * PERM_GALLERY works out to 10111.
     */
    private static final int CAMERA_REQ_CODE = 901;
    private static final int GALLERY_REQ_CODE = 902;
    private static final int CROP_REQ_CODE = 1001;
    private static final int PERM_WRITE_STORAGE = 10101;
    private static final int PERM_GALLERY = PERM_WRITE_STORAGE + 10;
    private static final int PERM_CAMERA = 11101;
    private static final String REQ_STORAGE_PERM_PROMPT =
            "Storage-access permission must be given to get any picture.\nPlease accept it first.";

    /**
     * Records which button was tapped while storage permission was missing, so that a later grant
     * can resume that action.
     */
    protected enum TypeForStoragePermission {
        CAPTURE_PERMISSION_CAMERA,
        CAPTURE_PERMISSION_GALLERY
    }

    private TypeForStoragePermission captureTypePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_get_pic);
        setTitle("");
        // A colour value of 0 is fully transparent, so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Intent intent = getIntent();
        // A 500-wide by 300-high frame gives a 5:3 crop; anything else falls back to a 200x200
        // square.
        if (intent.hasExtra(KEY_IS_RECT_PIC_CROP) &&
                intent.getBooleanExtra(KEY_IS_RECT_PIC_CROP, false)) {
            scaleY = 300;
            scaleX = 500;
        } else {
            scaleX = scaleY = 200;
        }

        isToCrop = intent.getBooleanExtra(KEY_IS_TO_PIC_CROP, isToCrop);

        findViewById(R.id.ivCameraPic).setOnClickListener(this);
        findViewById(R.id.ivFolderPic).setOnClickListener(this);

        // If requestSinglePermission returns false and storage is still not granted, the pending
        // source is cleared. A grant arriving under PERM_WRITE_STORAGE then starts nothing.
        if(!PermissionManager.requestSinglePermission(this, WRITE_EXTERNAL_STORAGE,
                PERM_WRITE_STORAGE, REQ_STORAGE_PERM_PROMPT) &&
                (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) ) {
            captureTypePermission = null;
        }

        final LinearLayout layout = findViewById(R.id.llGetPic);

        // The camera extra is checked first, so it wins when both extras are true. The chooser is
        // hidden whenever a source is launched directly.
        if (intent.hasExtra(KEY_IS_CAMERA) &&
                intent.getBooleanExtra(KEY_IS_CAMERA, false)) {
            layout.setVisibility(View.GONE);
            onClickCameraCapture();
        } else if (intent.hasExtra(KEY_IS_GALLERY) &&
                intent.getBooleanExtra(KEY_IS_GALLERY, false)) {
            layout.setVisibility(View.GONE);
            getImageFromSDCard();
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the activity stays open showing whatever it
        // showed before.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GALLERY_REQ_CODE:
                    try {
                        // A null data intent throws here. The outer catch only logs it, so no
                        // result is set.
                        mImageCaptureUri = data.getData();

                        // getPath returns null when the provider has no DATA column or no row.
                        // Such URIs are handed to loadNetImageFromGallery instead of being copied
                        // as a stream.
                        String imagePath = getPath(mImageCaptureUri);
                        if (null != imagePath) {
                            try {
                                InputStream i = this.getContentResolver()
                                        .openInputStream(mImageCaptureUri);
                                // picFile is normally already set by getImageFromSDCard; this
                                // covers the case where it is still null.
                                if (picFile == null) {
                                    setFileName();
                                }
                                // The picked bytes are copied unchanged into picFile, so the crop
                                // and finalize steps always work on a local file.
                                FileOutputStream out = new FileOutputStream(picFile);
                                copyStream(i, out);
                                out.close();
                                i.close();
                            } catch (FileNotFoundException e) {
                                Lg.e(TAG, "Picasa Image, coz FileNotFoundException!", e);
                                loadNetImageFromGallery(mImageCaptureUri);
                                return;
                            }
                        } else {
                            Lg.d(TAG, "Picassa Image!");
                            loadNetImageFromGallery(mImageCaptureUri);
                            return;
                        }
                        if (isToCrop) {
                            Lg.d(TAG, "Gal code: starting crop");
                            startCropImage();
                        } else {
                            finalizeResult();
                        }
                    } catch (Exception e) {
                        Lg.e(TAG, "Error while creating the picture file", e);
                    }
                    break;

                case CAMERA_REQ_CODE:
                    Lg.d(TAG, "cam onActivityResult");
                    try {
                        // A null result from U.decodeFile counts as a failed capture and restarts
                        // the camera.
                        Bitmap bitmap = U.decodeFile(picFile, 500);
                        if (null == bitmap) {
                            D.showToastShort(this, "Invalid Picture Captured!\nPlease Retry.");
                            onClickCameraCapture();
                            return;
                        }
                        // Non-zero angles rotate the pixels upright with a Matrix. For example,
                        // ORIENTATION_ROTATE_90 gives 90 degrees and turns a 400x300 bitmap into
                        // 300x400.
                        int angle = getCorrectionAngleForCam();
                        if (0 == angle) {
                            scaledBmp = Bitmap.createBitmap(bitmap);
                        } else {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(angle);
                            scaledBmp = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), matrix,
                                    true);
                            Bitmap rotate = Bitmap.createBitmap(scaledBmp);
                            scaledBmp = rotate;
                            Lg.d("", "scaled");
                        }
                        // Overwrites picFile with the upright pixels as PNG. The quality value 90
                        // is ignored for PNG, which is lossless.
                        try {
                            FileOutputStream out = new FileOutputStream(picFile);
                            scaledBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                            mImageCaptureUri = FileProvider.getUriForFile(this,
                                    getApplicationContext().getPackageName() + ".provider",
                                    picFile);
                            out.close();
                        } catch (Exception e) {
                            Lg.e("Error_Touhid", e.toString());
                            Toast.makeText(this, "Failed to load",
                                    Toast.LENGTH_SHORT).show();
                            // Returning here skips the crop and the finalize step, so the activity
                            // stays open.
                            return;
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, "Failed to load",
                                Toast.LENGTH_SHORT).show();
                        Lg.e("Camera", "IOException - Failed to load", e);
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(this, "Failed to load",
                                Toast.LENGTH_SHORT).show();
                        Lg.e("Camera", "OOM error - Failed to load", e);
                    }
                    if (isToCrop) {
                        Lg.d(TAG, "starting crop");
                        startCropImage();
                    } else {
                        finalizeResult();
                    }
                    break;

                case CROP_REQ_CODE:
                    // This path expects an "image-path" extra. Without it the method returns and
                    // no result is set.
                    final String path = data.getStringExtra("image-path");
                    Lg.d(TAG, "path = " + path);
                    if (path == null) {
                        return;
                    }
                    finalizeResult();
                    break;

                // UCrop wrote its output back into picFile (see startCropImage), so finalizeResult
                // reads the cropped picture.
                case UCrop.REQUEST_CROP:
                    finalizeResult();
                    break;
            }
        }
    }

    private void finalizeResult() {
        // Decodes whatever picFile now holds. If decoding fails, the method only logs and the
        // activity stays open with no result.
        scaledBmp = BitmapFactory.decodeFile(picFile.getPath());
        if (scaledBmp == null) {
            Lg.e(TAG, "Pic. file could not be decoded!");
            return;
        }
        scaledBmp = Bitmap.createBitmap(scaledBmp);
        // The path is returned only when storeTempImage reports success; otherwise the activity
        // remains open.
        if (storeTempImage(scaledBmp)) {
            final String temp = picFileTemp.getAbsolutePath();
            Lg.i(TAG, "Passing back the temp. file: " + temp);
            Intent intent = new Intent();
            intent.putExtra(KEY_TEMP_PIC_PATH, temp);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Lg.e(TAG, "Temp. pic. file creation has failed!!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each code resumes the action that asked for the permission. Only the first grant result
        // is checked, because each request covers a single permission.
        switch (requestCode) {
            case PERM_GALLERY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromSDCard();
                }
            }
            break;
            case PERM_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onClickCameraCapture();
                }
            }
            break;
            case PERM_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the source recorded in onClick. A null value, as set in onCreate,
                    // starts nothing.
                    if (captureTypePermission ==
                            TypeForStoragePermission.CAPTURE_PERMISSION_CAMERA) {
                        onClickCameraCapture();
                    } else if (captureTypePermission ==
                            TypeForStoragePermission.CAPTURE_PERMISSION_GALLERY) {
                        getImageFromSDCard();
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns false only when opening the stream throws FileNotFoundException. The stream is
     * closed in finally, and close errors are only printed.
     */
    private boolean storeTempImage(Bitmap bitmap) {
        boolean bl = true;
        FileOutputStream out = null;

        // createTempFile also sets picFileTemp, which finalizeResult reads after this returns.
        File file = createTempFile();

        try {
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (FileNotFoundException e) {
                Lg.d(TAG, "File not found: " + e.getMessage());
                bl = false;
                e.printStackTrace();
            }
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bl;
    }

    /**
     * Produces an empty Dial_capture.png, creating C.APP_DIRECTORY first if needed. An existing
     * file is deleted and the method recurses once into the creation branch. If the delete fails,
     * the old file is returned and the caller overwrites it.
     */
    private File createTempFile() {
        String path = C.APP_DIRECTORY.getAbsolutePath();

        Lg.d(TAG, "Dial_capture.png");
        picFileTemp = new File(path, "Dial_capture.png");

        if (!picFileTemp.exists()) {
            try {
                if (!C.APP_DIRECTORY.exists()) {
                    C.APP_DIRECTORY.mkdirs();
                }
                if (picFileTemp.createNewFile()) {
                    Lg.d(TAG, "Temp. PicFile newly created");
                }
            } catch (IOException e1) {
                Lg.d(TAG, "Exception for new creation of picFile");
                e1.printStackTrace();
            }
        } else {
            Lg.d(TAG, "Temp. picFile exists. Replacing it...");
            if (picFileTemp.delete()) {
                createTempFile();
            } else {
                Lg.d(TAG, "picFile exists. Deletion failed!");
            }
        }

        return picFileTemp;
    }

    @Override
    public void onClick(View view) {
        // Storage permission gates both buttons. While it is missing, the tapped button is
        // remembered so onRequestPermissionsResult can continue with it after a grant.
        if(!PermissionManager.requestSinglePermission(this, WRITE_EXTERNAL_STORAGE,
                PERM_WRITE_STORAGE, REQ_STORAGE_PERM_PROMPT) &&
                (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) ) {

            captureTypePermission =
                    (view.getId() == R.id.ivCameraPic) ?
                            TypeForStoragePermission.CAPTURE_PERMISSION_CAMERA :
                            TypeForStoragePermission.CAPTURE_PERMISSION_GALLERY;
            return;
        }
        switch (view.getId()) {
            case R.id.ivCameraPic:
                onClickCameraCapture();
                break;

            case R.id.ivFolderPic:
                getImageFromSDCard();
                break;
        }
    }

    private void getImageFromSDCard() {
        // picFile must exist before the picker returns, because the GALLERY_REQ_CODE branch copies
        // into it.
        setFileName();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQ_CODE);
    }

    private void setFileName() {
        String path = C.APP_DIRECTORY.getAbsolutePath();
        // Null or short names fall back to the default, so picFile always gets a usable name.
        if (picFileName== null || picFileName.length() < 10) {
            picFileName = "Dial_image.png";
        }
        Lg.d(TAG, picFileName);
        picFile = new File(path, picFileName);

        // Same replace pattern as createTempFile: an existing file is deleted and recreated empty
        // through one recursive call. If the delete fails, the old file is left to be overwritten.
        if (!picFile.exists()) {
            try {
                if (!C.APP_DIRECTORY.exists()) {
                    C.APP_DIRECTORY.mkdirs();
                }
                if (picFile.createNewFile()) {
                    Lg.d(TAG, "PicFile newly created");
                }
            } catch (IOException e1) {
                Lg.d(TAG, "Exception for new creation of picFile");
                e1.printStackTrace();
            }
        } else {
            Lg.d(TAG, "picFile exists. Replacing it...");
            if (picFile.delete()) {
                setFileName();
            } else {
                Lg.d(TAG, "picFile exists. Deletion failed!");
            }
        }
    }

    public void onClickCameraCapture() {
        // When requestSinglePermission returns false, nothing starts here. A later grant under
        // PERM_CAMERA calls this method again.
        if(!PermissionManager.requestSinglePermission(this, CAMERA,
                PERM_CAMERA, "Please grant camera access permission to take the picture.")) {
            return;
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        Lg.d(TAG, "cam clicked");
        try {
            // setFileName must run first, because the FileProvider URI handed to the camera points
            // at picFile.
            setFileName();
            final boolean isSDPresent = U.isSDCardMounted();
            if (isSDPresent) {
                // The authority is the package name plus ".provider" and has to match a
                // FileProvider declared for the app; the camera app writes into picFile through
                // this URI.
                mImageCaptureUri =
                        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", picFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        mImageCaptureUri);
                intent.putExtra("return-data", true);
                Lg.d(TAG, "cam intent starting");
                startActivityForResult(intent, CAMERA_REQ_CODE);
            } else {
                int duration = Toast.LENGTH_LONG;
                final String toastText = "Media Not Mounted!";
                Toast toast = Toast.makeText(this, toastText, duration);
                toast.show();
            }
        } catch (ActivityNotFoundException e) {
            Lg.d("Error", "Activity Not Found" + e.toString());
        }
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees. Any other value, including flips and a
     * missing tag (which defaults to normal), gives 0.
     */
    private int getCorrectionAngleForCam() throws IOException {
        ExifInterface exif = new ExifInterface(picFile.getPath());
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotationInDegrees = 0;
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationInDegrees = 90;
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationInDegrees = 180;
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationInDegrees = 270;
        }
        Lg.d(TAG, "angle = " + rotationInDegrees);
        return rotationInDegrees;
    }

    /**
     * Returns the MediaStore DATA column for the URI. It returns null when that column is missing
     * or the cursor is empty, and falls back to uri.getPath() when the query returns no cursor.
     * The cursor is closed in finally on every path.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index == -1 || !cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(index);
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    private void startCropImage() {
        // Colours the UCrop screen with the app's primary colours.
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setLogoColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setCropFrameColor(ContextCompat.getColor(this, R.color.colorPrimary));

        boolean dynamicLayoutsFlag = getIntent().getBooleanExtra(KEY_IS_TO_DYNAMIC_CROP, false);
        if (dynamicLayoutsFlag) { // free crop, no fixed aspect ratio
            // Source and destination are both picFile, so the crop overwrites the original. UCrop
            // reports back under UCrop.REQUEST_CROP.
            UCrop.of(Uri.fromFile(picFile), Uri.fromFile(picFile))
                    .withOptions(options)
                    .start(this);
        } else { // fixed aspect ratio and maximum size from scaleX/scaleY
            // With the default square, the ratio is 200:200 and the output is at most 200x200
            // pixels; the rectangle gives 500:300.
            UCrop.of(Uri.fromFile(picFile), Uri.fromFile(picFile))
                    .withAspectRatio((int) scaleX, (int) scaleY)
                    .withMaxResultSize((int) scaleX, (int) scaleY)
                    .withOptions(options)
                    .start(this);
        }
    }

    /**
     * Loads pictures that have no local path. The query only checks that a DISPLAY_NAME column
     * exists. If the cursor is null or the column is absent, nothing happens and the activity
     * stays open.
     */
    private void loadNetImageFromGallery(final Uri uri) {
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
                // getBitmap runs on a worker thread so the UI thread is not blocked while the
                // picture is read.
                Thread loadPictureToAPI = new Thread(() -> {
                        try {
                            Bitmap picBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                    uri);
                            // Stretches to exactly scaleX by scaleY without keeping the aspect
                            // ratio; a 1200x800 picture becomes 200x200 with the square setting.
                            scaledBmp = Bitmap.createScaledBitmap(picBitmap, (int) scaleX,
                                    (int) scaleY, true);
                            // Writing picFile and continuing to the crop or finalize step runs
                            // back on the UI thread, because startCropImage and finalizeResult
                            // start or finish activities.
                            runOnUiThread(() -> {
                                try {
                                    FileOutputStream out = new FileOutputStream(picFile);
                                    scaledBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                                    mImageCaptureUri = FileProvider.getUriForFile(GetPic.this,
                                            getApplicationContext().getPackageName() + ".provider", picFile);
                                    out.close();
                                    if (isToCrop) {
                                        startCropImage();
                                    } else {
                                        finalizeResult();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                );
                loadPictureToAPI.start();
            }
        }
        // The cursor is closed right after the thread starts; the thread only uses the URI, not
        // the cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
