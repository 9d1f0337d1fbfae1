/*
 * Builds and posts Android notifications for chat messages, missed calls, newly registered
 * contacts, balance recharges and ID verification. The static create methods check the
 * notification setting first and return early when it is off; otherwise they build a helper on the
 * given context and call one show method. For chat messages, the thread's uncleared rows are
 * loaded from the database, the first row's notification id is reused, and the new message is
 * stored before display, so one notification per thread grows with each message. Every show method
 * branches on API level: Oreo and later register a channel and use the platform builder, while
 * older versions use NotificationCompat with lights, sound and vibration. Dismissing a chat
 * notification sends a broadcast to NotificationDismissedReceiver carrying the thread id.
 */
package com.jalrilin.ducommcore.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalrilin.ducommcore.R;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.NotificationDb;
import com.jalrilin.ducommcore.helpers.ThreadHelper;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.service.CallHistoryOpenerFromNotificationService;
import com.jalrilin.ducommcore.service.ChatOpenerFromNotificationService;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.NotificationUtils;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.HashMap;
import java.util.List;

public class NotificationHelper extends ContextWrapper {

    /**
     * Log tag shared by the static and instance methods.
     */
    private static String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Instance field initializers run after super(base), so the base context is already attached
     * when getString resolves these channel ids from resources.
     */
    public final String CHAT_AND_CALL_CHANNEL_ID = getString(R.string.noti_channel_chat_and_call_id);
    public final String NEW_REG_USER_CHANNEL_ID = getString(R.string.noti_channel_new_user_reg_id);
    public final String NEW_RECHARGE_CHANNEL_ID = getString(R.string.noti_channel_balance_recharge_id);
    public final String NID_VERIFICATION_CHANNEL_ID = getString(R.string.noti_channel_nid_verification_id);
    public final String NID_VERIFICATION_CHANNEL = getResources().getString(R.string.noti_channel_nid_verification);

    /**
     * Same object as the wrapped base; used as the Context argument when creating channels,
     * builders and PendingIntents.
     */
    private Context context;

    public NotificationHelper(Context base) {
        super(base);
        context = base;
    }

    /**
     * Chat-message entry point: reads the thread's pending rows, parses the message text, stores
     * the new row, then displays everything as one conversation notification.
     */
    public static void create(Context context, DatabaseManager dbManager,
                              String threadId,
                              String chatType,
                              String chatTitle,
                              String senderOii,
                              String senderName,
                              String message,
                              String messageType,
                              long sentAt,
                              String notificationType,
                              String _usersStr) {
        Lg.d(TAG, "ThreadName: " + chatTitle);
        // Earlier uncleared rows for this thread and type; they become the older lines of the
        // conversation style and supply the notification id to reuse.
        List<NotificationDb> chatNotis = dbManager.loadUnclearNotification(threadId, notificationType);
        int _notiId = 0;
        // The first row's id is reused so later messages of the same thread go to the same
        // notification id; -1 tells insertNotificationQueue to choose a new id.
        if (!chatNotis.isEmpty()) {
            _notiId = chatNotis.get(0).getNotificationId();
        } else {
            _notiId = -1;
        }
        // One PhoneNumberUtil instance serves both the message parsing here and the group-name
        // lookup inside createPendingIntent.
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);
        // The trailing lambda is a no-op callback; only the returned text is used.
        String parsedMessage = U.parseContentMsg(P.getUserName(context), message, messageType, true, phoneNumberUtil, _content -> {});

        boolean notificationsOn = P.getIsNotificationOnFromSettingsPref(context);
        // When notifications are off the method returns before anything is written to the
        // database, so no row is queued for this message.
        if (!notificationsOn) {
            Lg.d(TAG, "Notification disabled from settings");
            return;
        }

        // chatNotis was loaded before this insert, so it does not hold the new row;
        // showNotification adds the new message separately and counts it with the +1.
        int notificationId = insertNotificationQueue(dbManager, _notiId, threadId, parsedMessage, senderOii, senderName);

        new NotificationHelper(context).showNotification(context,
                threadId,
                chatType,
                chatTitle,
                senderOii,
                senderName,
                chatNotis,
                notificationId,
                parsedMessage,
                sentAt,
                _usersStr,
                phoneNumberUtil);
    }

    /**
     * Registered-user entry point; the id comes from U.randomNumber(3), not from the database, so
     * these notifications are not tied to chat rows.
     */
    public static void create(Context context, DatabaseManager dbManager,
                              String uCode,
                              String username) {
        int nId = U.randomNumber(3);
        NotificationHelper noti = new NotificationHelper(context);
        boolean notificationsOn = P.getIsNotificationOnFromSettingsPref(context);
        if (!notificationsOn) {
            Lg.d(TAG, "Notification disabled from settings");
            return;
        }
        noti.showRegisteredUserNotification(uCode, username, nId, dbManager);
    }

    /**
     * Recharge entry point; same settings check, with a random id from U.randomNumber(3).
     */
    public static void createRechargeNotification(Context context, String title,
                                                  String body) {
        int nId = U.randomNumber(3);
        NotificationHelper noti = new NotificationHelper(context);
        boolean notificationsOn = P.getIsNotificationOnFromSettingsPref(context);
        if (!notificationsOn) {
            Lg.d(TAG, "Notification disabled from settings");
            return;
        }
        noti.showRechargeNotification(nId, title, body);
    }

    /**
     * ID-verification entry point, built the same way as the recharge notification but on its own
     * channel.
     */
    public static void createNidVerificationNotification(Context context, String title,
                                                  String body) {
        int nId = U.randomNumber(3);
        NotificationHelper noti = new NotificationHelper(context);
        boolean notificationsOn = P.getIsNotificationOnFromSettingsPref(context);
        if (!notificationsOn) {
            Lg.d(TAG, "Notification disabled from settings");
            return;
        }
        noti.showNidVerNoti(nId, title, body);
    }

    /**
     * Stores one chat message row and returns the notification id it was filed under, which is
     * also used as the OS notification id and the dismiss PendingIntent request code.
     */
    private static int insertNotificationQueue(DatabaseManager dbManager, int existingNotificationId,
                                               String threadId, String parsedMessage,
                                               String senderOii, String senderName) {
        int _notiId = existingNotificationId;
        // -1 means the thread has no pending rows; a new id is made by parsing the five-character
        // string from U.randomNumberStr(5).
        if (existingNotificationId == -1) {
            String notificationId = U.randomNumberStr(5);
            _notiId = Integer.parseInt(notificationId);
        }

        NotificationDb notificationQueue = new NotificationDb();
        notificationQueue.setThreadId(threadId);
        notificationQueue.setNotificationId(_notiId);
        notificationQueue.setMessage(parsedMessage);
        // The type is fixed to "messageNotification", matching the type passed to
        // createOnDismissedIntent in showNotification.
        notificationQueue.setNotificationType("messageNotification");

        // The sender's oii value goes into the username column and the readable name into the
        // display-name column, which the style later shows per message.
        notificationQueue.setSenderUsername(senderOii);
        notificationQueue.setSenderDisplayName(senderName);

        dbManager.insertNotification(notificationQueue);

        return _notiId;
    }


    /**
     * Displays a thread's conversation notification: older rows from chatNotis first, then the new
     * message, posted under _notiId.
     */
    public void showNotification(Context context, String threadId, String chatType,
                                 String chatTitle, String senderOii, String senderName,
                                 List<NotificationDb> chatNotis, int _notiId,
                                 String parsedMessage, long sentAt,
                                 String _usersStr,
                                 PhoneNumberUtil p) {

        // A random request code keeps this content PendingIntent separate from other threads'
        // intents; PendingIntents that differ only in extras would otherwise be matched and share
        // one intent. A parse failure falls back to 0.
        String messageCode = U.randomNumberStr(5);
        int reqCode = 0;
        try {
            reqCode = Integer.parseInt(messageCode);
        } catch (NumberFormatException e) {
            reqCode = 0;
        }
        // The tap action starts ChatOpenerFromNotificationService with the thread's details rather
        // than opening an activity directly.
        Intent intent = createPendingIntent(context, p, threadId, chatType, chatTitle, senderName, senderOii, _usersStr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context, CHAT_AND_CALL_CHANNEL_ID,
                    getResources().getString(R.string.noti_channel_chat_and_call_title),
                    NotificationManager.IMPORTANCE_HIGH);
            // The channel is read back after creation and its id is passed to the builder.
            NotificationChannel channel = NotificationUtils.getNotificationManager(this)
                    .getNotificationChannel(CHAT_AND_CALL_CHANNEL_ID);
            Notification.MessagingStyle style = new Notification.MessagingStyle(senderName);
            style.setConversationTitle(chatTitle);

            if (!chatNotis.isEmpty()) {
                // Each earlier row is added with its stored time and sender display name, in the
                // order the database returned them.
                for (NotificationDb notificationQueue : chatNotis) {
                    style.addMessage(notificationQueue.getMessage(),
                            notificationQueue.getTime(), notificationQueue.getSenderDisplayName());
                }
            }
            style.addMessage(parsedMessage, sentAt, senderName);

            // Counts the stored rows plus the new one, for example two pending rows give a number
            // of 3.
            int totalCount = chatNotis.size() + 1;

            // Marked as a group summary in the "Email" group, and the delete intent reports
            // dismissal of _notiId for this thread.
            Notification.Builder n = new Notification.Builder(context, channel.getId())
                    .setContentTitle(senderName)
                    .setContentText(parsedMessage)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setStyle(style)
                    .setGroup("Email")
                    .setContentIntent(PendingIntent.getService(context, reqCode, intent, 0))
                    .setDeleteIntent(createOnDismissedIntent(context, _notiId, threadId, "messageNotification"))
                    .setNumber(totalCount)
                    .setChronometerCountDown(true)
                    .setGroupSummary(true)
                    .setSmallIcon(getSmallIcon()).setAutoCancel(true);

            // Posted under _notiId, the same id the thread's rows carry, so each new message for
            // the thread uses that id again.
            NotificationUtils.notify(context, _notiId, n);
        } else {

            // Pre-Oreo path: NotificationCompat ignores the channel id here, so alerting comes
            // from the lights, sound and vibration set on the builder.
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(senderName);
            if (!chatNotis.isEmpty()) {
                for (NotificationDb notificationQueue : chatNotis) {
                    style.addMessage(notificationQueue.getMessage(),
                            notificationQueue.getTime(), notificationQueue.getSenderDisplayName());
                }
            }
            style.addMessage(parsedMessage, sentAt, senderName);
            style.setConversationTitle(chatTitle);
            // Marks the style as a group conversation so the per-message sender names are shown
            // along with the conversation title.
            style.setGroupConversation(true);

            int totalCount = chatNotis.size() + 1;

            // The vibration pattern waits 0 ms, vibrates 400 ms, pauses 250 ms and vibrates 400
            // ms; the red light blinks 500 ms on and 500 ms off.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHAT_AND_CALL_CHANNEL_ID)
                            .setSmallIcon(getSmallIcon())
                            .setContentTitle(senderName)
                            .setContentText(parsedMessage)
                            .setLights(Color.RED, 500, 500)
                            .setStyle(style)
                            .setNumber(totalCount)
                            .setShowWhen(true)
                            .setContentIntent(PendingIntent.getService(context, reqCode, intent, 0))
                            .setDeleteIntent(createOnDismissedIntent(context, _notiId, threadId, "messageNotification"))
                            .setGroup("Email")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{0, 400, 250, 400});

            // This branch only runs below Oreo, so the check holds only on API 24 and 25.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(4);
            }

            NotificationUtils.notify(context, _notiId, notificationBuilder);

        }
    }

    /**
     * Missed-call notification: the tap starts CallHistoryOpenerFromNotificationService with no
     * extras, and no delete intent is set, so nothing is tracked in the database.
     */
    public void showNotificationSipMissedCall(Context context, String calleePhoneNumberOiiFormat) {

        String random = U.randomNumberStr(5);
        int reqCode = 0;
        try {
            reqCode = Integer.parseInt(random);
        } catch (NumberFormatException e) {
            reqCode = 0;
        }
        // Built on this wrapper as the Context; the same request-code scheme as showNotification
        // keeps its PendingIntent separate.
        Intent intent = new Intent(this, CallHistoryOpenerFromNotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context, CHAT_AND_CALL_CHANNEL_ID,
                    getResources().getString(R.string.noti_channel_chat_and_call_title),
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel channel = NotificationUtils.getNotificationManager(this)
                    .getNotificationChannel(CHAT_AND_CALL_CHANNEL_ID);

            Notification.Builder n = new Notification.Builder(context, channel.getId())
                    .setContentTitle("Missed Call")
                    .setContentText(calleePhoneNumberOiiFormat)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setGroup("Email")
                    .setContentIntent(PendingIntent.getService(context, reqCode, intent, 0))
                    .setNumber(0)
                    .setChronometerCountDown(true)
                    .setGroupSummary(true)
                    .setSmallIcon(getSmallIcon()).setAutoCancel(true);

            // Posted under a new U.randomNumber(5) id that is separate from reqCode, so each
            // missed call gets its own notification id.
            NotificationUtils.notify(context, U.randomNumber(5), n);
        } else {

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHAT_AND_CALL_CHANNEL_ID)
                            .setSmallIcon(getSmallIcon())
                            .setContentTitle("Missed Call")
                            .setContentText(calleePhoneNumberOiiFormat)
                            .setLights(Color.RED, 500, 500)
                            .setNumber(0)
                            .setShowWhen(true)
                            .setContentIntent(PendingIntent.getService(context, reqCode, intent, 0))
                            .setGroup("Email")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{0, 400, 250, 400});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(4);
            }

            NotificationUtils.notify(context, U.randomNumber(5), notificationBuilder);

        }
    }

    /**
     * Recharge notification with no tap action; on Oreo and later it shows only title and body on
     * the recharge channel.
     */
    public void showRechargeNotification(int nId, String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context, NEW_RECHARGE_CHANNEL_ID,
                    getResources().getString(R.string.noti_channel_balance_recharge),
                    NotificationManager.IMPORTANCE_HIGH);

            Notification.Builder n = new Notification.Builder(context, NEW_RECHARGE_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon()).setAutoCancel(true);
            NotificationUtils.notify(context, nId, n);
        } else {

            // Below Oreo the body is shown as one message whose sender is the title, stamped with
            // the current time.
            NotificationCompat.MessagingStyle rechargeStyle = new NotificationCompat.MessagingStyle(title);
            rechargeStyle.addMessage(body, System.currentTimeMillis(), title);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, NEW_RECHARGE_CHANNEL_ID)
                            .setSmallIcon(getSmallIcon())
                            .setContentTitle(title)
                            .setContentText(body)
                            .setLights(Color.RED, 500, 500)
                            .setStyle(rechargeStyle)
                            .setShowWhen(true)
                            .setGroup("Email")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{0, 400, 250, 400});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(4);
            }

            NotificationUtils.notify(context, nId, notificationBuilder);

        }
    }

    /**
     * Same layout as showRechargeNotification but on the ID-verification channel; the style
     * variable name is shared with that method.
     */
    private void showNidVerNoti(int nId, String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context, NID_VERIFICATION_CHANNEL_ID,
                    getResources().getString(R.string.noti_channel_nid_verification),
                    NotificationManager.IMPORTANCE_HIGH);

            Notification.Builder n = new Notification.Builder(context, NID_VERIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon()).setAutoCancel(true);
            NotificationUtils.notify(context, nId, n);

        } else {

            NotificationCompat.MessagingStyle rechargeStyle = new NotificationCompat.MessagingStyle(title);
            rechargeStyle.addMessage(body, System.currentTimeMillis(), title);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, NID_VERIFICATION_CHANNEL_ID)
                            .setSmallIcon(getSmallIcon())
                            .setContentTitle(title)
                            .setContentText(body)
                            .setLights(Color.RED, 500, 500)
                            .setStyle(rechargeStyle)
                            .setShowWhen(true)
                            .setGroup("Email")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{0, 400, 250, 400});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(4);
            }

            NotificationUtils.notify(context, nId, notificationBuilder);

        }
    }

    /**
     * New-user notification whose tap opens the profile screen, built by
     * getPendingProfileActivity, through an activity PendingIntent.
     */
    public void showRegisteredUserNotification(final String uCode, String username, int nId,
                                               DatabaseManager dbManager) {
        String random = U.randomNumberStr(5);
        int reqCode = 0;
        try {
            reqCode = Integer.parseInt(random);
        } catch (NumberFormatException e) {
            reqCode = 0;
        }
        // Built before the version branch so both paths share the same intent and reqCode.
        Intent intent = getPendingProfileActivity(context, uCode, username, dbManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationUtils.createNotificationChannel(context, NEW_REG_USER_CHANNEL_ID,
                    getResources().getString(R.string.noti_channel_new_user_reg_title),
                    NotificationManager.IMPORTANCE_HIGH);

            Notification.Builder n = new Notification.Builder(context, NEW_REG_USER_CHANNEL_ID)
                    .setContentTitle(username)
                    .setContentText(username + " registered in Dial.")
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            NotificationUtils.notify(context, nId, n);
        } else {

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, NEW_REG_USER_CHANNEL_ID)
                            .setSmallIcon(getSmallIcon())
                            .setContentTitle(username)
                            .setContentText(username + " registered in Dial.")
                            .setLights(Color.RED, 500, 500)
                            .setVibrate(new long[]{0, 400, 250, 400})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setStyle(new NotificationCompat.InboxStyle()
                                    .setBigContentTitle(uCode))
                            .setContentIntent(PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(4);
            }

            NotificationUtils.notify(context, nId, notificationBuilder);

        }
    }

    /**
     * Builds the profile intent from the local user record for uCode, falling back to uCode itself
     * when no record exists.
     */
    private Intent getPendingProfileActivity(Context context, String uCode, String username,
                                             DatabaseManager dbManager) {
        // The intent is implicit, resolved by its action, and setPackage limits resolution to this
        // app's own package.
        Intent profileIntent = new Intent();
        profileIntent.setAction("net.brivonor.dial.activity.UserProfileActivity.PENDING_PROFILE");
        profileIntent.setPackage(context.getPackageName());
        profileIntent.putExtra("threadType", "oneToOne");

        OiiUser oiiUser = dbManager.getOiiUser(uCode);
        String phoneNumberOiiFormat;
        boolean isAppUser;

        // A stored user counts as an app user only when it has a username; with no record, uCode
        // serves as the phone number and the user is treated as not an app user.
        if (oiiUser != null) {
            phoneNumberOiiFormat = oiiUser.getPhoneNumberOiiFormat();
            isAppUser = oiiUser.getUserName() != null;
        } else {
            phoneNumberOiiFormat = uCode;
            isAppUser = false;
        }

        profileIntent.putExtra("_is_app_user", isAppUser);

        // The "name" extra prefers the given username and falls back to the phone number when it
        // is empty, while "threadTitle" is always the display name for that number.
        String threadTitle = U.isEmpty(username) ? phoneNumberOiiFormat : username;
        profileIntent.putExtra("name", threadTitle);
        profileIntent.putExtra("threadTitle", UserNameHelper.getDisplayName(phoneNumberOiiFormat));
        profileIntent.putExtra("threadSubtitle", phoneNumberOiiFormat);

        profileIntent.putExtra("callee_username", phoneNumberOiiFormat);

        // Wraps the single number in a one-element JSON-style array, for example abc becomes
        // ["abc"], the same shape chat intents carry in users_str.
        String _usersStr = "[\"" + phoneNumberOiiFormat +"\"]";
        profileIntent.putExtra("users_str", _usersStr);

        return profileIntent;
    }

    /**
     * Builds the same extras as getPendingProfileActivity but sets no package and requires that
     * dbManager hold a user for uCode, since the result is used directly.
     */
    private Intent getPendingBalanceActivity(Context context, String uCode, String username,
                                             DatabaseManager dbManager) {
        Intent balanceIntent = new Intent();
        balanceIntent.setAction("net.brivonor.dial.activity.UserProfileActivity.PENDING_PROFILE");
        balanceIntent.putExtra("threadType", "oneToOne");

        OiiUser oiiUser = dbManager.getOiiUser(uCode);
        String phoneNumberOiiFormat = oiiUser.getPhoneNumberOiiFormat();

        boolean isAppUser = oiiUser.getUserName() != null;
        balanceIntent.putExtra("_is_app_user", isAppUser);

        String threadTitle = U.isEmpty(username) ? phoneNumberOiiFormat : username;
        balanceIntent.putExtra("name", threadTitle);
        balanceIntent.putExtra("threadTitle", UserNameHelper.getDisplayName(phoneNumberOiiFormat));
        balanceIntent.putExtra("threadSubtitle", phoneNumberOiiFormat);

        balanceIntent.putExtra("callee_username", phoneNumberOiiFormat);

        String _usersStr = "[\"" + phoneNumberOiiFormat + "\"]";
        balanceIntent.putExtra("users_str", _usersStr);

        return balanceIntent;
    }

    /**
     * Builds the intent for ChatOpenerFromNotificationService, choosing title and subtitle by
     * thread type; threadType must be non-null because equals is called on it.
     */
    private Intent createPendingIntent(Context context, PhoneNumberUtil p,
                                       String threadId, String threadType, String title,
                                       String displayName, String username, String _usersStr) {
        // For a group the title falls back to a fixed group label when empty, and the subtitle
        // becomes the group name that ThreadHelper derives from _usersStr.
        if (threadType.equals("group")) {
            title = U.isEmpty(title) ? "Dial Group" : title;
            displayName = ThreadHelper.getRealGroupName(context, "null", _usersStr, p);
        } else {
            // For a one-to-one thread the sender's display name becomes the title and the sender's
            // oii value the subtitle.
            title = displayName;
            displayName = username;
        }
        Lg.d(TAG, "Title: " + title + " Subtitle: " + displayName);
        Intent intent = new Intent(this, ChatOpenerFromNotificationService.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a non-activity context
        // such as the receiving service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openChatActivityFromPush", true);
        intent.putExtra("threadTitle", title);
        intent.putExtra("threadSubtitle", displayName);
        intent.putExtra("callee_username", username);
        // Marks the call direction as outgoing for any call started from the opened chat.
        intent.putExtra("call_IO", "call_OUT");
        intent.putExtra("threadId", threadId);
        intent.putExtra("users_str", _usersStr);
        intent.putExtra("threadType", threadType);
        return intent;
    }

    /**
     * Broadcast fired when the user swipes the notification away; the notification id is the
     * request code, so each thread's dismiss intent stays distinct.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId, String threadId, String notificationType) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("NotificationType", notificationType);
        // The thread id travels under the "ducomm_notification" key, together with the type, so
        // the receiver can find the rows to clear.
        intent.putExtra("ducomm_notification", threadId);
        return PendingIntent.getBroadcast(context, notificationId, intent, 0);
    }

    /**
     * One small icon serves every notification type built here.
     */
    private int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * Stores the given map through P.setKeyMapChatActivity, using this wrapper as the context.
     */
    private void saveExtrasToPref(HashMap<String, String> data) {
        P.setKeyMapChatActivity(data, this);
    }
}
