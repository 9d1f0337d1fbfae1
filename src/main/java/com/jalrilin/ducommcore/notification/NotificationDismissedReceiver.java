/*
 * Handles a broadcast whose extras carry a thread id and a notification type. When the type is
 * "messageNotification", it deletes the stored notification record for that thread through the
 * notification DAO.
 */
package com.jalrilin.ducommcore.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.utils.Lg;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static String TAG = NotificationDismissedReceiver.class.getSimpleName();
    /**
     * Set again from the incoming context on each onReceive before any delete uses it.
     */
    private static AppDatabase mDb;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String threadId = intent.getStringExtra("ducomm_notification");
        String notificationType = intent.getStringExtra("NotificationType");
        mDb = AppDatabase.getDatabase(context);
        Lg.d(TAG, "Dismiss Notification ID  " + threadId);
        if(notificationType.equals("messageNotification"))
        {
            clearMessageFormNotification(threadId, "messageNotification");
        }
    }
    /**
     * Must run after onReceive has assigned mDb.
     */
    public void clearMessageFormNotification(String threadId, String notificationType)
    {
        mDb.notificationDao().deleteNotification(threadId);
    }
}
