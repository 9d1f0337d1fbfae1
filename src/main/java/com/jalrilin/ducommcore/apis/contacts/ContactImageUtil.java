/*
 * Decodes a contact photo from a content URI in two passes: the first reads only its size, the
 * second decodes it at a power-of-two reduction.
 */
package com.jalrilin.ducommcore.apis.contacts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

public class ContactImageUtil {

    /**
     * Decodes the contact photo at photoData (a content URI), down-sampled to about size pixels;
     * null when there is none.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData, int size) {
        if (context == null || photoData == null) return null;
        try (AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(photoData), "r")) {
            if (afd == null) return null;
            FileDescriptor fd = afd.getFileDescriptor();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, o);
            // The sample size doubles while both halved dimensions stay at least size. Example:
            // 1000x800 with size 200 goes to 2, then to 4 (250x200), and stops at 8 because 125 <
            // 200, so the bitmap decodes at 250x200.
            int sample = 1;
            while (o.outWidth / (sample * 2) >= size && o.outHeight / (sample * 2) >= size) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            return BitmapFactory.decodeFileDescriptor(fd, null, o);
        } catch (IOException | RuntimeException e) {
            // Any read or decode failure gives null; try-with-resources closes the descriptor
            // either way.
            return null;
        }
    }
}
