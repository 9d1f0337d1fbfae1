/*
 * Thin helpers over the system NotificationManager: each looks it up again from the given context,
 * and both notify overloads build the builder at call time and post under the id, replacing an
 * earlier notification with that id.
 */
package com.jalrilin.ducommcore.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Callers must check for Android 8 or later first, as WebRtcNotificationService does.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String id, String name, int importance) {
        getNotificationManager(context).createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    public static void notify(Context context, int id, Notification.Builder builder) {
        getNotificationManager(context).notify(id, builder.build());
    }

    public static void notify(Context context, int id, NotificationCompat.Builder builder) {
        getNotificationManager(context).notify(id, builder.build());
    }
}
