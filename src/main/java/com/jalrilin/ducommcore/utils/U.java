/*
 * Gathers static helpers for lenient JSON reading, string and number parsing, date and
 * elapsed-time text, phone numbers parsed against one fixed default region, chat-message preview
 * text, and small Android view, intent, clipboard, bitmap and text-span tasks. Many of them turn
 * null, blank or malformed input into a default value instead of throwing. The only shared state
 * is three static constants: the date pattern, the phone region and one SecureRandom. The
 * message-preview code builds on the JSON getters and isEmpty, and its user-name comparisons
 * depend on getStringJ giving "" rather than null.
 */
package com.jalrilin.ducommcore.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrilin.ducommcore.R;
import com.jalrilin.ducommcore.helpers.ThreadHelper;
import com.jalrilin.ducommcore.interfaces.SimpleCallback;
import com.jalrilin.ducommcore.model.message.MsgTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

/** Static helpers; none throws a checked exception but copyI2OStream. */
public class U {

    /**
     * Shared by formatDate, parseDate and getTimeStr, so text written by one can be read back by
     * the other, e.g. "2021-03-04 05:06:07".
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Default region for phone numbers written without a leading "+", so a local number such as
     * 01712345678 is read as a Bangladeshi number.
     */
    private static final String REGION = "BD";
    /**
     * One generator serves both randomNumber and randomString.
     */
    private static final Random RANDOM = new SecureRandom();

    // JSON getters: null object, missing key or wrong type give the default.

    public static String getStringJ(JSONObject jo, String key) {
        return getStringJ(jo, key, "");
    }

    public static String getStringJ(JSONObject jo, String key, String def) {
        // The explicit isNull check stops a JSON null from coming back as the text "null" through
        // optString.
        if (jo == null || key == null || !jo.has(key) || jo.isNull(key)) return def;
        return jo.optString(key, def);
    }

    public static int getIntJ(JSONObject jo, String key) {
        // optInt also converts numeric strings, so {"n":"12"} gives 12, while a missing key or
        // non-numeric value gives 0.
        return jo == null ? 0 : jo.optInt(key, 0);
    }

    public static long getLongJ(JSONObject jo, String key) {
        return jo == null ? 0L : jo.optLong(key, 0L);
    }

    public static double getDoubleJ(JSONObject jo, String key) {
        return getDoubleJ(jo, key, 0d);
    }

    public static double getDoubleJ(JSONObject jo, String key, double def) {
        return jo == null ? def : jo.optDouble(key, def);
    }

    public static boolean getBooleanJ(JSONObject jo, String key) {
        return getBooleanJ(jo, key, false);
    }

    public static boolean getBooleanJ(JSONObject jo, String key, boolean def) {
        return jo == null ? def : jo.optBoolean(key, def);
    }

    public static JSONObject getJSONObjectJ(JSONObject jo, String key) {
        JSONObject o = jo == null ? null : jo.optJSONObject(key);
        // A missing or non-object value gives a new empty JSONObject that is not stored in jo, so
        // writing to it leaves jo unchanged.
        return o == null ? new JSONObject() : o;
    }

    public static JSONArray getJSONArrayJ(JSONObject jo, String key) {
        JSONArray a = jo == null ? null : jo.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    // Strings

    /** Null, blank and the text "null" count as empty. */
    public static boolean isEmpty(CharSequence s) {
        if (s == null) return true;
        String t = s.toString().trim();
        // "  null " also counts as empty, which guards against a null that was turned into text
        // upstream.
        return t.isEmpty() || t.equals("null");
    }

    public static boolean notEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, while a sign, space or decimal
            // point makes the result false, e.g. "-5" and "1.0".
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** Only absolute http(s) URLs; a bare object key is not a URL. */
    public static boolean isValidUrl(String s) {
        if (isEmpty(s)) return false;
        String l = s.trim().toLowerCase(Locale.US);
        return (l.startsWith("http://") || l.startsWith("https://")) && l.length() > l.indexOf("//") + 2;
    }

    public static boolean isValidMimeType(String s) {
        return notEmpty(s) && s.matches("[\\w.+-]+/[\\w.+-]+");
    }

    public static String concatForUrl(String head, String tail) {
        String h = head == null ? "" : head;
        String t = tail == null ? "" : tail;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        while (t.startsWith("/")) t = t.substring(1);
        return h + "/" + t;
    }

    // Numbers

    public static int parseInt(Object v, int def) {
        try {
            // String.valueOf turns a null argument into "null", which fails to parse and so
            // returns def.
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseLong(Object v, long def) {
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double parseDouble(String v, double def) {
        try {
            // A null v throws on trim, and that exception is caught like a format error, so def is
            // returned.
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String roundBalanceToTwoFloatingPoints(String balance) {
        // Text that does not parse is treated as 0, so "abc" gives "0.00" and "7" gives "7.00";
        // Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.2f", parseDouble(balance, 0d));
    }

    public static int randomNumber(int digits) {
        // low is the smallest number with that many digits and low * 9 is the size of the range,
        // so 4 digits gives 1000 to 9999. digits must be at least 1.
        int low = (int) Math.pow(10, digits - 1);
        return low + RANDOM.nextInt(low * 9);
    }

    public static String randomNumberStr(int digits) {
        // Capping at 9 digits keeps low * 9 inside int range, as 10 digits would need
        // 9,000,000,000.
        return String.valueOf(randomNumber(Math.min(digits, 9)));
    }

    public static String randomString(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    public static String get2LetterFormattedCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static String getFormattedSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        // i starts at -1 so the first division selects KB, and it stops at TB however large the
        // value is: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[i]);
    }

    public static String getDataUsedInString(long bytes) {
        return getFormattedSize(bytes);
    }

    // Date / time

    public static String formatDate(Date date) {
        return formatDate(date, DATE_PATTERN);
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static Date parseDate(String s) {
        if (isEmpty(s)) return null;
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** ISO-8601 time with zone (e.g. 2020-01-02T03:04:05.678Z) to epoch ms; 0 when it does not parse. */
    public static long getTimeStampWithTimeZone(String iso) {
        if (isEmpty(iso)) return 0L;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ"};
        // Patterns are tried in order and the first that parses wins; XXX accepts "Z" or "+06:00"
        // and Z accepts "+0600". IllegalArgumentException is caught as well, so a pattern the
        // platform rejects is skipped and the next one is tried.
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p, Locale.US).parse(iso.trim()).getTime();
            } catch (ParseException | IllegalArgumentException ignored) {
            }
        }
        return 0L;
    }

    public static String getTimeStr(long ms) {
        return formatDate(new Date(ms));
    }

    /** List time: "Just now", "5 min ago", the clock time today, "Yesterday", the weekday, or the date. */
    public static String getTimeElapsedAfter(long ms) {
        long diff = System.currentTimeMillis() - ms;
        // A timestamp in the future gives a negative diff, which also lands here.
        if (diff < 60_000L) return "Just now";
        if (diff < 3_600_000L) return (diff / 60_000L) + " min ago";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        // Counting whole calendar days between midnights, rounded so a 23- or 25-hour day still
        // counts as one. A message from 23:00 yesterday read at 08:00 gives dayDiff 1,
        // "Yesterday".
        int dayDiff = (int) Math.round((startOfDay(now) - startOfDay(then)) / 86_400_000d);
        if (dayDiff == 0) return formatDate(new Date(ms), "h:mm a");
        if (dayDiff == 1) return "Yesterday";
        // Two to six days back shows the short weekday, e.g. "Mon". Older dates show "3 Feb", with
        // the year added when it differs from the current year.
        if (dayDiff < 7) return formatDate(new Date(ms), "EEE");
        return formatDate(new Date(ms), then.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "d MMM" : "d MMM yyyy");
    }

    private static long startOfDay(Calendar c) {
        // Works on a clone so the caller's Calendar is left unchanged.
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    /** Elapsed time as "N min", "N hr" or "N day(s)". */
    public static String getTimeElapsedAfterInMin(long ms) {
        // Negative elapsed time is clamped to 0. 90 minutes gives "1 hr" and 3000 minutes gives "2
        // days", with each unit rounded down.
        long min = Math.max(0L, (System.currentTimeMillis() - ms) / 60_000L);
        if (min < 60) return min + " min";
        if (min < 1440) return (min / 60) + " hr";
        long days = min / 1440;
        return days + (days == 1 ? " day" : " days");
    }

    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String getTalkTimeInString(long seconds) {
        // 3725 seconds gives h=1, m=2, s=5, i.e. "1:02:05", while 65 seconds gives "01:05".
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String getTalkTimeInStringWithMinuteAndSecond(long seconds) {
        // 125 seconds gives "2 min 5 sec". Minutes are not wrapped into hours.
        return (seconds / 60) + " min " + (seconds % 60) + " sec";
    }

    // Phone numbers / threads

    /** Username form: country code and national number, no "+" (e.g. 8801712345678); the input when it does not parse. */
    public static String parsePhoneNumberForOii(PhoneNumberUtil util, String phone) {
        try {
            Phonenumber.PhoneNumber n = util.parse(phone, REGION);
            // getNationalNumber is a number, so the national leading zero is dropped before the
            // country code is placed in front.
            return String.valueOf(n.getCountryCode()) + n.getNationalNumber();
        } catch (NumberParseException | RuntimeException e) {
            // Any parse or runtime failure returns the input unchanged, with null turned into "".
            return phone == null ? "" : phone;
        }
    }

    /** National form with digits only (e.g. 01712345678); the input when it does not parse. */
    public static String parseToLocalNumber(PhoneNumberUtil util, String phone) {
        try {
            Phonenumber.PhoneNumber n = util.parse(phone, REGION);
            // The NATIONAL format may contain spaces or hyphens. Only digits and "+" are kept.
            return util.format(n, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("[^0-9+]", "");
        } catch (NumberParseException | RuntimeException e) {
            return phone == null ? "" : phone;
        }
    }

    /** The sender when it is not me, else the other member of the users JSON array. */
    public static String getOpponentUserNameInOneToOneThread(Context context, String sender, String jaUsers) {
        String me = P.getUserName(context);
        // A sender that is set and differs from the local user name is taken at once. Otherwise
        // the users array is searched for someone else.
        if (notEmpty(sender) && !sender.equals(me)) return sender;
        try {
            JSONArray ja = new JSONArray(jaUsers);
            for (int i = 0; i < ja.length(); i++) {
                String u = ja.optString(i);
                if (notEmpty(u) && !u.equals(me)) return u;
            }
        } catch (JSONException | NullPointerException ignored) {
        }
        return sender == null ? "" : sender;
    }

    public static String getOiiNameFromThreadDetails(String username, JSONArray userDetails) {
        if (userDetails == null || username == null) return "";
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject jo = userDetails.optJSONObject(i);
            // The first entry whose "username" matches wins. Its "name" is returned, or "" when
            // that key is missing.
            if (jo != null && username.equals(getStringJ(jo, "username"))) return getStringJ(jo, "name");
        }
        return "";
    }

    /**
     * Preview text of a message. A sticker gives [image url, pack id, sticker id] to stickerCb and
     * "" in lists (the list shows the sticker), "Sent a sticker" in notifications.
     */
    public static String parseContentMsg(String myUserName, String content, String contentType, boolean forNotification,
                                         PhoneNumberUtil phoneUtil, SimpleCallback<String[]> stickerCb) {
        // With no type the raw content is returned. Otherwise content is parsed once, and a
        // non-JSON content leaves json null, so the getters below fall back to their defaults.
        if (contentType == null) return content == null ? "" : content;
        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            json = null;
        }
        switch (contentType) {
            case MsgTypes.TEXT:
                return content == null ? "" : content;
            case MsgTypes.STICKER:
                // stickerCb is used only in this case, so it must be non-null for sticker
                // messages. largeFile is preferred, with smallFile as the fallback.
                stickerCb.callback(new String[]{getStringJ(json, "largeFile", getStringJ(json, "smallFile")),
                        getStringJ(json, "packId"), getStringJ(json, "stickerId")});
                return forNotification ? "Sent a sticker" : "";
            case MsgTypes.IMAGE:
                return "Sent a photo";
            case MsgTypes.VIDEO:
                return "Sent a video";
            case MsgTypes.AUDIO:
                return "Sent an audio";
            case MsgTypes.FILE:
                // Without a readable "name", e.g. non-JSON content, this gives "Sent a file:
                // File".
                return "Sent a file: " + getStringJ(json, "name", "File");
            case MsgTypes.LOCATION:
                return "Sent a location";
            case MsgTypes.CONTACT:
                return "Sent a contact";
            case MsgTypes.VOICE:
                return "Voice Call";
            case MsgTypes.DELETED:
                return "This message was deleted";
            case MsgTypes.GROUP_CREATE:
                // The two phrase forms give "You have created the group." or "<name> has created
                // the group.".
                return who(myUserName, getStringJ(json, "creator"), phoneUtil, "You have", " has") + " created the group.";
            case MsgTypes.GROUP_RENAME:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " renamed the group to "
                        + getStringJ(json, "newName", "Group");
            case MsgTypes.ADD_TO_GROUP: {
                JSONArray ja = getJSONArrayJ(json, "added");
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < ja.length(); i++) {
                    if (i > 0) names.append(", ");
                    // Display names of the added users are joined with ", ", so two users give "A,
                    // B".
                    names.append(ThreadHelper.getUserDisplayName(ja.optString(i), phoneUtil));
                }
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " added " + names;
            }
            case MsgTypes.LEAVE_GROUP:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " left the group.";
            case MsgTypes.REMOVE_FROM_GROUP:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " removed a member.";
            case MsgTypes.GROUP_PHOTO_UPDATE:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " updated the group photo.";
            case MsgTypes.CALL_JOIN:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " joined the call.";
            case MsgTypes.CALL_LEAVE:
                return who(myUserName, getStringJ(json, "user"), phoneUtil, "You", "") + " left the call.";
            case MsgTypes.CALL_END: {
                // getStringJ never returns null, so this equals call cannot fail. A null
                // myUserName just makes itsMe false.
                boolean itsMe = getStringJ(json, "caller").equals(myUserName);
                // A connected call shows "End of Call" whoever placed it. An unconnected one is
                // worded from the caller's side or the receiver's side.
                if (getBooleanJ(json, "didConnect")) return "End of Call";
                return itsMe ? "Your call was missed" : "You missed a call";
            }
            default:
                return content == null ? "" : content;
        }
    }

    private static String who(String me, String user, PhoneNumberUtil phoneUtil, String mine, String suffix) {
        // A missing user still gives a sentence subject, with the same suffix as a named user.
        if (isEmpty(user)) return "An user" + suffix;
        return user.equals(me) ? mine : ThreadHelper.getUserDisplayName(user, phoneUtil) + suffix;
    }

    // Android helpers

    public static boolean isNetConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetConnected(context);
    }

    /** The ringtone chosen in settings, else the default ringtone, else the default alarm. */
    public static Ringtone getRingTone(Context context) {
        Ringtone r = null;
        String chosen = P.getRingtoneSettingsPref(context);
        // A stored URI that does not give a ringtone falls through to the defaults below.
        if (notEmpty(chosen)) r = RingtoneManager.getRingtone(context, Uri.parse(chosen));
        if (r == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            r = RingtoneManager.getRingtone(context, uri);
        }
        return r;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View v = activity.getCurrentFocus();
        // Without a focused view the decor view provides the window token, so the keyboard can
        // still be hidden.
        if (v == null) v = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void expand(View v) {
        expand(v, 1);
    }

    /** Shows v by growing it to its measured height; speed divides the duration (1 ms per dp). */
    public static void expand(final View v, int speed) {
        if (v == null) return;
        // Measures at most the parent's width with unbounded height to find the natural wrapped
        // height. Without a parent the width limit is 0.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()) == null ? 0 : ((View) v.getParent()).getWidth(),
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = v.getMeasuredHeight();
        // Starting at a height of 1 before making the view visible lets it appear almost flat and
        // then grow.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation tr) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // resize the view.
                v.getLayoutParams().height = t == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(1, (int) (target * t));
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration is the height in dp divided by speed: 300 px at density 2 is 150 dp, so 150 ms
        // at speed 1 and 75 ms at speed 2, never below 1 ms.
        a.setDuration(Math.max(1, (int) (target / v.getContext().getResources().getDisplayMetrics().density) / Math.max(1, speed)));
        v.startAnimation(a);
    }

    /** Hides v by shrinking it to nothing, then GONE. */
    public static void collapse(final View v) {
        if (v == null) return;
        // Uses the height from the last layout pass, so it needs a view that has already been
        // measured.
        final int initial = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation tr) {
                if (t == 1) {
                    v.setVisibility(View.GONE);
                    // Restoring WRAP_CONTENT after hiding leaves the view ready for a later expand
                    // to measure it naturally.
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    v.getLayoutParams().height = initial - (int) (initial * t);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Same timing rule as expand, 1 ms per dp, without a speed factor.
        a.setDuration(Math.max(1, (int) (initial / v.getContext().getResources().getDisplayMetrics().density)));
        v.startAnimation(a);
    }

    public static void shareApp(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "Let's talk on Dial: https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(i, "Invite via");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void gotoPlayStorePage(Context context) {
        String pkg = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Copies in 8 KB blocks until end of stream. Neither stream is closed here, so the caller owns
     * both.
     */
    public static void copyI2OStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        out.flush();
    }

    /** Decodes f scaled down by powers of two until both sides are near requiredSize; null when it cannot. */
    public static Bitmap decodeFile(File f, int requiredSize) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image bounds, without allocating pixels. The stream is
            // then reopened, since this read has consumed it.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            int scale = 1;
            while (o.outWidth / scale / 2 >= requiredSize && o.outHeight / scale / 2 >= requiredSize) scale *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static String getMimeType(Context context, File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        // When the URL-based lookup finds no extension, the text after the last dot of the file
        // name is used.
        if (isEmpty(ext)) {
            int dot = file.getName().lastIndexOf('.');
            ext = dot < 0 ? "" : file.getName().substring(dot + 1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        // When the extension is unknown, the content resolver is asked, and its answer may still
        // be null.
        return type != null ? type : context.getContentResolver().getType(Uri.fromFile(file));
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Spanned getHTMLStr(String html) {
        // API 24 and up need the flags overload. Older releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** Joins parts, bold and plain in turn, starting with bold when firstBold. */
    public static CharSequence getAlteredBoldStr(String[] parts, boolean firstBold) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int start = sb.length();
            sb.append(parts[i]);
            // Parts at even indexes are bold when firstBold is true, and parts at odd indexes
            // otherwise: ["Hi ", "Ann", "!"] with false makes only "Ann" bold.
            if ((i % 2 == 0) == firstBold)
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** Sets text on tv with every case-insensitive match of search coloured. */
    public static void colloredSearchedMatchedContent(TextView tv, String text, String search) {
        if (text == null) text = "";
        SpannableString ss = new SpannableString(text);
        if (!isEmpty(search)) {
            String lt = text.toLowerCase(Locale.getDefault()), ls = search.toLowerCase(Locale.getDefault());
            int color = ContextCompat.getColor(tv.getContext(), R.color.colorPrimary);
            // Each search restarts after the previous match, so matches never overlap: "aaaa" with
            // "aa" colours positions 0 and 2. An empty search sets the text with no colour.
            for (int i = lt.indexOf(ls); i >= 0; i = lt.indexOf(ls, i + ls.length())) {
                ss.setSpan(new ForegroundColorSpan(color), i, i + ls.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(ss);
    }
}
