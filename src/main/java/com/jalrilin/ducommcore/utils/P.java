/*
 * Static accessors over SharedPreferences, with nothing cached in the class: each getter reads one
 * key straight from the file with a fixed or caller-given default, and each setter writes one key
 * with apply. Settings values are only read here, from the default file; everything else lives in
 * the private ducomm_pref file. Lists and maps are kept as JSON text in string keys and parsed on
 * every read, falling back to an empty array or to null when the text does not parse.
 */
package com.jalrilin.ducommcore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrilin.ducommcore.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** App preferences, one key per stored value; the settings screen's values live in the default preferences. */
public class P {

    /**
     * clear() wipes this file only, so the settings screen's values in the default file survive
     * it.
     */
    private static final String PREF_NAME = "ducomm_pref";

    /**
     * Looked up on every call; Context.getSharedPreferences returns the same instance per name
     * within the process, so this does not reread the file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * No setter in this class writes here.
     */
    private static SharedPreferences settings(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * A missing key gives def; a key stored with another type throws ClassCastException, so each
     * key must keep the one type its getter and setter use.
     */
    private static String str(Context c, String key, String def) {
        return sp(c).getString(key, def);
    }

    /**
     * String getters without a default therefore never see null for a missing key.
     */
    private static String str(Context c, String key) {
        return str(c, key, "");
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a following
     * read sees the value, but a write failure goes unreported.
     */
    private static void put(Context c, String key, String v) {
        sp(c).edit().putString(key, v).apply();
    }

    /**
     * The overload is picked by the argument's static type: an int passed to a long setter such as
     * setLastContactSyncTime is widened and stored with putLong.
     */
    private static void put(Context c, String key, long v) {
        sp(c).edit().putLong(key, v).apply();
    }

    private static void put(Context c, String key, int v) {
        sp(c).edit().putInt(key, v).apply();
    }

    private static void put(Context c, String key, boolean v) {
        sp(c).edit().putBoolean(key, v).apply();
    }

    /**
     * A missing flag reads as false.
     */
    private static boolean bool(Context c, String key) {
        return sp(c).getBoolean(key, false);
    }

    /**
     * Each long getter either takes its default from the caller or fixes it at 0.
     */
    private static long lng(Context c, String key, long def) {
        return sp(c).getLong(key, def);
    }

    // Server
    public static String getServerUrl(Context c) { return str(c, "server_url", C.DEFAULT_SERVER_URL); }
    /**
     * Stored as given, with no format check; clear() keeps this one key.
     */
    public static void setServerUrl(Context c, String v) { put(c, "server_url", v); }
    /** Forgets every stored value but the server URL (sign-out). */
    public static void clear(Context c) { String url = getServerUrl(c); sp(c).edit().clear().putString("server_url", url).apply(); }

    // Identity / profile
    public static String getUserName(Context c) { return str(c, "user_name"); }
    public static void setUserName(Context c, String v) { put(c, "user_name", v); }
    public static String getDisplayName(Context c) { return str(c, "display_name"); }
    public static void setDisplayName(Context c, String v) { put(c, "display_name", v); }
    public static String getFullName(Context c) { return str(c, "full_name"); }
    public static void setFullName(Context c, String v) { put(c, "full_name", v); }
    public static String getAddress(Context c) { return str(c, "address"); }
    public static void setAddress(Context c, String v) { put(c, "address", v); }
    public static String getNidNo(Context c) { return str(c, "nid_no"); }
    public static void setNidNo(Context c, String v) { put(c, "nid_no", v); }
    public static String getUserDob(Context c) { return str(c, "user_dob"); }
    public static void setUserDob(Context c, String v) { put(c, "user_dob", v); }
    // The profile picture (URL or uploaded key) is shown from the same value that an upload stores.
    public static String getProfilePic(Context c) { return str(c, "profile_pic"); }
    public static void setProfilePic(Context c, String v) { put(c, "profile_pic", v); }
    /**
     * Alias of getProfilePic; both names and both setters share the profile_pic key.
     */
    public static String getProfilePicKey(Context c) { return getProfilePic(c); }
    public static void setProfilePicKey(Context c, String v) { setProfilePic(c, v); }
    public static String getNidFrontPicKey(Context c) { return str(c, "nid_front_pic_key"); }
    public static void setNidFrontPicKey(Context c, String v) { put(c, "nid_front_pic_key", v); }
    public static String getNidBackPicKey(Context c) { return str(c, "nid_back_pic_key"); }
    public static void setNidBackPicKey(Context c, String v) { put(c, "nid_back_pic_key", v); }
    public static String getPassportSizePicKey(Context c) { return str(c, "passport_size_pic_key"); }
    public static void setPassportSizePicKey(Context c, String v) { put(c, "passport_size_pic_key", v); }
    public static String getNidVerificationStatus(Context c) { return str(c, "nid_verification_status"); }
    public static void setNidVerificationStatus(Context c, String v) { put(c, "nid_verification_status", v); }
    /**
     * The caller picks the value that stands for never verified.
     */
    public static long getLastNidVerificationTimeStamp(Context c, long def) { return lng(c, "last_nid_verification_ts", def); }
    public static void setLastNidVerificationTimeStamp(Context c, long v) { put(c, "last_nid_verification_ts", v); }

    // Balance / package
    public static String getBalance(Context c) { return str(c, "balance", "0"); }
    /**
     * Balance is kept as text; getBalance reads a missing value as "0", which callers must parse
     * themselves.
     */
    public static void setBalance(Context c, String v) { put(c, "balance", v); }
    /**
     * No setter in this class writes currency, so the default is returned unless the key is stored
     * by other means.
     */
    public static String getCurrency(Context c) { return str(c, "currency", "\u09F3 "); }
    public static String getExpiryDate(Context c) { return str(c, "expiry_date"); }
    public static void setExpiryDate(Context c, String v) { put(c, "expiry_date", v); }
    /**
     * Int-typed key: -1 means no package stored; it is read with getInt and written with the int
     * overload.
     */
    public static int getCurrPkgId(Context c) { return sp(c).getInt("curr_pkg_id", -1); }
    public static void setCurrPkgId(Context c, int v) { put(c, "curr_pkg_id", v); }
    /**
     * This and the next two setters have no getter in this class.
     */
    public static void setCurrMinimumTopUp(Context c, String v) { put(c, "curr_minimum_top_up", v); }
    public static void setCurrPkgName(Context c, String v) { put(c, "curr_pkg_name", v); }
    public static void setCurrPkgRpm(Context c, String v) { put(c, "curr_pkg_rpm", v); }

    // SIP account and in-call state
    public static String getSipHostUrl(Context c) { return str(c, "sip_host_url"); }
    public static void setSipHostUrl(Context c, String v) { put(c, "sip_host_url", v); }
    public static String getSipNumber(Context c) { return str(c, "sip_number"); }
    public static void setSipNumber(Context c, String v) { put(c, "sip_number", v); }
    public static String getSipPassword(Context c) { return str(c, "sip_password"); }
    public static void setSipPassword(Context c, String v) { put(c, "sip_password", v); }
    public static String getSipProtocol(Context c) { return str(c, "sip_protocol"); }
    public static void setSipProtocol(Context c, String v) { put(c, "sip_protocol", v); }
    /**
     * The ntf_ keys below are separate values, each written by its own apply; nothing groups them,
     * so a reader may see some updated and others not yet.
     */
    public static String getSipInOrOutWhenNotificationStarted(Context c) { return str(c, "ntf_sip_in_or_out"); }
    public static void setSipInOrOutWhenNotificationStarted(Context c, String v) { put(c, "ntf_sip_in_or_out", v); }
    public static String getCallIdWhenNotificationStarted(Context c) { return str(c, "ntf_call_id"); }
    public static void setCallIdWhenNotificationStarted(Context c, String v) { put(c, "ntf_call_id", v); }
    public static String getUsernameWhenNotificationStarted(Context c) { return str(c, "ntf_username"); }
    public static void setUsernameWhenNotificationStarted(Context c, String v) { put(c, "ntf_username", v); }
    public static String getSipConnectionStatusWhenNotificationStarted(Context c) { return str(c, "ntf_sip_connection_status"); }
    public static void setSipConnectionStatusWhenNotificationStarted(Context c, String v) { put(c, "ntf_sip_connection_status", v); }
    /**
     * The caller supplies the default for both ntf_ longs.
     */
    public static long getSystmCurrWhenNotificationStarted(Context c, long def) { return lng(c, "ntf_system_current", def); }
    public static void setSystmCurrWhenNotificationStarted(Context c, long v) { put(c, "ntf_system_current", v); }
    public static long getDurationWhenNotificationStarted(Context c, long def) { return lng(c, "ntf_duration", def); }
    public static void setDurationWhenNotificationStarted(Context c, long v) { put(c, "ntf_duration", v); }
    /**
     * A missing state reads as "gsmIdle".
     */
    public static String getGsmCallState(Context c) { return str(c, "gsm_call_state", "gsmIdle"); }
    public static void setGsmCallState(Context c, String v) { put(c, "gsm_call_state", v); }

    // Settings screen
    public static boolean getBackgroundSipEnabledPref(Context c) { return settings(c).getBoolean(c.getString(R.string.key_sip), false); }
    /**
     * Keys of the first three settings come from string resources and the last three use literal
     * names; either way they must match the settings screen's keys. Notifications and DTMF default
     * to on.
     */
    public static boolean getIsNotificationOnFromSettingsPref(Context c) { return settings(c).getBoolean(c.getString(R.string.key_notifications), true); }
    public static String getRingtoneSettingsPref(Context c) { return settings(c).getString(c.getString(R.string.key_ringtone), ""); }
    public static boolean getDtmfEnabledStatus(Context c) { return settings(c).getBoolean("key_dtmf", true); }
    public static String getCameraResolutionSettingsPref(Context c) { return settings(c).getString("key_camera_resolution", ""); }
    public static boolean getLowDataModeFromSettingsPref(Context c) { return settings(c).getBoolean("key_low_data_mode", false); }

    // App / device state
    // One flag behind all three spellings used by the callers.
    public static boolean getIsAppIntroLaunchedOnce(Context c) { return bool(c, "app_intro_launched_once"); }
    public static boolean getIsAppIntroLuchedOnce(Context c) { return getIsAppIntroLaunchedOnce(c); }
    public static void setIsAppIntroLunchedOnce(Context c, boolean v) { put(c, "app_intro_launched_once", v); }
    /**
     * Write-only in this class.
     */
    public static void setIsAppForegroundPref(Context c, boolean v) { put(c, "app_foreground", v); }
    public static boolean getIsNavigationActivityLive(Context c) { return bool(c, "navigation_activity_live"); }
    public static void setIsNavigationActivityLive(Context c, boolean v) { put(c, "navigation_activity_live", v); }
    public static boolean getIsBgSocketServiceEnabled(Context c) { return bool(c, "bg_socket_service_enabled"); }
    public static void setIsBgSocketServiceEnabled(Context c, boolean v) { put(c, "bg_socket_service_enabled", v); }
    public static boolean getIsAutoStartEnabled(Context c) { return bool(c, "auto_start_enabled"); }
    public static void setIsAutoStartEnabled(Context c, boolean v) { put(c, "auto_start_enabled", v); }
    public static boolean getIsNeverAskForAutoStart(Context c) { return bool(c, "never_ask_auto_start"); }
    public static void setNeverAskForAutoStart(Context c, boolean v) { put(c, "never_ask_auto_start", v); }
    /**
     * A missing time reads as 0, as does the keyboard height below.
     */
    public static long getWhenLastAutoStartWindowOpened(Context c) { return lng(c, "last_auto_start_window", 0); }
    public static void setWhenLastAutoStartWindowOpened(Context c, long v) { put(c, "last_auto_start_window", v); }
    public static int getKeyboardHeight(Context c) { return sp(c).getInt("keyboard_height", 0); }
    public static void setKeyboardHeight(Context c, int v) { put(c, "keyboard_height", v); }
    public static String getLatestVersion(Context c) { return str(c, "latest_version", "1.0.12"); }
    public static void setLatestVersion(Context c, String v) { put(c, "latest_version", v); }
    /**
     * The token and the sent token use different defaults, so with neither key stored the two
     * getters return different values.
     */
    public static String getFCMDeviceToken(Context c) { return str(c, "fcm_device_token", "empty"); }
    public static void setFCMDeviceToken(Context c, String v) { put(c, "fcm_device_token", v); }
    public static String getSentFCMDeviceToken(Context c) { return str(c, "sent_fcm_device_token"); }
    public static void setSentFCMDeviceToken(Context c, String v) { put(c, "sent_fcm_device_token", v); }
    /**
     * Null when never stored or when the text is not valid JSON, not an empty map.
     */
    public static HashMap<String, String> getKeyMapChatActivity(Context c) { return getMap(c, "key_map_chat_activity"); }
    /**
     * Takes the map before the context, unlike the other setters.
     */
    public static void setKeyMapChatActivity(HashMap<String, String> map, Context c) { putMap(c, "key_map_chat_activity", map); }
    public static HashMap<String, String> getKeyMapRtcActivity(Context c) { return getMap(c, "key_map_rtc_activity"); }
    public static void setKeyMapRtcActivity(HashMap<String, String> map, Context c) { putMap(c, "key_map_rtc_activity", map); }

    // Sync cursors
    public static long getMsgThreadListApiLatestMsgTime(Context c, long def) { return lng(c, "msg_list_latest_time", def); }
    /**
     * Each cursor's time and thread id are separate keys set by separate calls; a reader between
     * the two calls sees them mismatched.
     */
    public static void setMsgThreadListApiLatestMsgTime(Context c, long v) { put(c, "msg_list_latest_time", v); }
    public static long getMsgThreadListApiOldestMsgTime(Context c, long def) { return lng(c, "msg_list_oldest_time", def); }
    public static void setMsgThreadListApiOldestMsgTime(Context c, long v) { put(c, "msg_list_oldest_time", v); }
    public static String getMsgThreadListApiLatestMsgThreadId(Context c) { return str(c, "msg_list_latest_thread_id"); }
    public static void setMsgThreadListApiLatestMsgThreadId(Context c, String v) { put(c, "msg_list_latest_thread_id", v); }
    public static String getMsgThreadListApiOldestMsgThreadId(Context c) { return str(c, "msg_list_oldest_thread_id"); }
    public static void setMsgThreadListApiOldestMsgThreadId(Context c, String v) { put(c, "msg_list_oldest_thread_id", v); }
    public static long getGroupThreadListApiLatestMsgTime(Context c, long def) { return lng(c, "group_list_latest_time", def); }
    public static void setGroupThreadListApiLatestMsgTime(Context c, long v) { put(c, "group_list_latest_time", v); }
    public static long getGroupThreadListApiOldestMsgTime(Context c, long def) { return lng(c, "group_list_oldest_time", def); }
    public static void setGroupThreadListApiOldestMsgTime(Context c, long v) { put(c, "group_list_oldest_time", v); }
    public static String getGroupThreadListApiLatestMsgThreadId(Context c) { return str(c, "group_list_latest_thread_id"); }
    public static void setGroupThreadListApiLatestMsgThreadId(Context c, String v) { put(c, "group_list_latest_thread_id", v); }
    public static String getGroupThreadListApiOldestMsgThreadId(Context c) { return str(c, "group_list_oldest_thread_id"); }
    public static void setGroupThreadListApiOldestMsgThreadId(Context c, String v) { put(c, "group_list_oldest_thread_id", v); }
    public static String getLastContactJoinAt(Context c) { return str(c, "last_contact_join_at"); }
    public static void setLastContactJoinAt(Context c, String v) { put(c, "last_contact_join_at", v); }
    public static long getLastContactSyncTime(Context c) { return lng(c, "last_contact_sync_time", 0); }
    public static void setLastContactSyncTime(Context c, long v) { put(c, "last_contact_sync_time", v); }
    /**
     * A string flag, not a boolean.
     */
    public static String getIsContactSyncWithServerAtleastOnce(Context c) { return str(c, "contact_synced_once"); }
    public static void setIsContactSyncWithServerAtleastOnce(Context c, String v) { put(c, "contact_synced_once", v); }
    public static long getLastMissedCallTime(Context c) { return lng(c, "last_missed_call_time", 0); }
    public static void setLastMissedCallTime(Context c, long v) { put(c, "last_missed_call_time", v); }
    public static long getLastMissedCallsFetchTime(Context c) { return lng(c, "last_missed_calls_fetch_time", 0); }
    public static void setLastMissedCallsFetchTime(Context c, long v) { put(c, "last_missed_calls_fetch_time", v); }

    public static JSONArray getAddedStickerPacks(Context c) {
        try {
            // A missing key parses from "[]" to an empty array, and unparsable text also gives an
            // empty array instead of an exception.
            return new JSONArray(str(c, "added_sticker_packs", "[]"));
        } catch (JSONException e) {
            // A damaged list is then treated as empty, and the next addStickerPack overwrites it
            // with just the new id.
            return new JSONArray();
        }
    }

    /**
     * Appends packId only when no stored entry equals it, keeping order: with ["a","b"] stored,
     * adding "b" writes nothing and adding "c" stores ["a","b","c"].
     */
    public static void addStickerPack(Context c, String packId) {
        JSONArray ja = getAddedStickerPacks(c);
        for (int i = 0; i < ja.length(); i++) {
            if (packId.equals(ja.optString(i))) return;
        }
        // JSONArray.put returns the same array, so the appended list is what gets stored.
        put(c, "added_sticker_packs", ja.put(packId).toString());
    }

    private static HashMap<String, String> getMap(Context c, String key) {
        String s = sp(c).getString(key, null);
        // A missing key gives null, which callers must tell apart from an empty map.
        if (s == null) return null;
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject jo = new JSONObject(s);
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String k = it.next();
                // optString turns non-string values into their text, so a stored number 5 comes
                // back as "5".
                map.put(k, jo.optString(k));
            }
        } catch (JSONException e) {
            // Any parse error discards the whole map and returns null.
            return null;
        }
        return map;
    }

    /**
     * Written as one JSON object, so a map such as {a=1} is stored as {"a":"1"} and read back
     * equal by getMap.
     */
    private static void putMap(Context c, String key, HashMap<String, String> map) {
        put(c, key, new JSONObject(map).toString());
    }
}
