/*
 * Shows the app's settings screen from the settings_pref XML inside a PreferenceFragment and wires
 * its entries to actions. The fragment's change listener on the SIP entry records two things in
 * static fields shared with the activity: that the background SIP setting was toggled, and its new
 * state. Leaving the screen by the back key or the up arrow then posts one
 * BackgroundSipEnableEvent on EventBus with that state and clears the flag. Other entries open a
 * feedback email chooser, the FAQ screen or the privacy policy screen, and a shared listener can
 * keep a preference's summary matching its stored value.
 */
package net.brivonor.dial.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.jalrilin.ducommcore.eventbus.BackgroundSipEnableEvent;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.R;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Background SIP state to report on exit. It is seeded from P in onCreate and overwritten by
     * the SIP entry's change listener, and being static it outlives a single activity instance.
     */
    private static boolean sipSwitch = false;
    /**
     * Set once the SIP entry has changed since the last post; onBackPressed reads and clears it,
     * so each change is posted once.
     */
    private static boolean sipSwitchChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Seeding from the stored value means an untouched switch still holds the current state,
        // though nothing is posted unless sipSwitchChanged is set.
        sipSwitch = P.getBackgroundSipEnabledPref(this);

        // Puts the fragment into the window's content area, so the activity needs no layout of its
        // own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MainPreferenceFragment())
                .commit();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Routing the up arrow through onBackPressed makes it post the pending SIP event the same
        // way the back key does.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared listener that rewrites a preference's summary from a new value and returns true so
     * the value is stored. A ListPreference shows the matching entry label, a RingtonePreference
     * the ringtone title, an EditTextPreference only when its key is key_gallery_name, and any
     * other type the raw string.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for a value not in the entry values, which leaves the
            // summary null.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);

            } else {
                // getRingtone gives null when the URI cannot be resolved, which is handled below.
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    // Prompt to choose a ringtone if the lookup failed.
                    preference.setSummary(R.string.summary_choose_ringtone);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }

        } else if (preference instanceof EditTextPreference) {
            // Other edit-text preferences keep their existing summary; only this key mirrors its
            // text.
            if (preference.getKey().equals("key_gallery_name")) {
                preference.setSummary(stringValue);
            }

        } else {
            preference.setSummary(stringValue);
        }
        // Returning true lets the framework persist the new value.
        return true;
    };


    /**
     * Attaches the shared listener and calls it once with the stored string, so the summary is
     * right before any change. The value is read with getString and an empty default, so an unset
     * preference goes through the empty-value branches.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Method For Sending FeedBack
     * @param activity Context of the Activity
     */
    public static void sendFeedback(Context activity) {
        // If the package lookup fails, body stays null and the email is opened with no text.
        String body = null;
        try {
            // Holds the version name only briefly, until it is placed into the device report built
            // next.
            body = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            body = "\n\n-----------------------------\nPlease don't remove this information\n Device OS: Android \n Device OS version: " +
                    Build.VERSION.RELEASE + "\n App Version: " + body + "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER;
        } catch (PackageManager.NameNotFoundException e) {
            Lg.d(TAG, " Send FeedBack Bug " + e);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Query from android app");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // createChooser shows a picker each time instead of using a saved default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.choose_email_client)));
    }

    @Override
    public void onBackPressed() {
        // The event is posted after the activity's own back handling, which normally finishes it.
        super.onBackPressed();
        Lg.d(TAG, "onBackPressed Called");
        if (sipSwitchChanged) {
            // Posted on the default bus to every registered subscriber; the type constant is the
            // same whether the switch went on or off, and sipSwitch carries the direction.
            EventBus.getDefault().post(new BackgroundSipEnableEvent(C.BackgroundSipEnableEventType.BACKGROUND_SIP_SERVICE_ENABLED, sipSwitch));
            sipSwitchChanged = false;
        }
    }

    /**
     * Static nested class, so the framework can recreate it without holding the activity; it
     * reaches shared state only through the activity's static fields and sendFeedback.
     */
    public static class MainPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The XML must be loaded first, since every helper below looks up preferences by key
            // and would otherwise get null.
            addPreferencesFromResource(R.xml.settings_pref);
            getBackgroundSipSettingsPref();
            getNotificationSettingsPref();
            getRingtoneSettingsPref();
            settingsOptionListener();
            // The version entry shows a fixed string, not the package versionName read in
            // sendFeedback.
            findPreference(getString(R.string.app_version_key)).setSummary("1.0.12");
        }

        /**
         * Only logs the stored background SIP flag, which defaults to false when unset; it changes
         * no state.
         */
        private void getBackgroundSipSettingsPref() {

            Preference sipPref = findPreference(getString(R.string.key_sip));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sipPref.getContext());
            boolean sipPrefStatus = preferences.getBoolean(sipPref.getKey(), false);

            Lg.d(TAG, " sipPref status: " + sipPrefStatus);
        }

        /**
         * Only logs the notification flag, which defaults to true when unset.
         */
        private void getNotificationSettingsPref() {

            Preference pref = findPreference(getString(R.string.key_notifications));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
            boolean prefStatus = preferences.getBoolean(pref.getKey(), true);

            Lg.d(TAG, " notification pref status: " + prefStatus);
        }

        /**
         * Only logs the stored ringtone string, or "No" when unset.
         */
        private void getRingtoneSettingsPref() {

            Preference pref = findPreference(getString(R.string.key_ringtone));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
            String prefStatus = preferences.getString(pref.getKey(), "No");

            Lg.d(TAG, "ringtone pref status: " + prefStatus);
        }

        /**
         * Each key looked up here must exist in settings_pref, since every result is used without
         * a null check.
         */
        private void settingsOptionListener() {

            // Captured once, so the click lambdas below all use this fragment's activity.
            final Activity activity = getActivity();

            Preference sendFeedbackPref = findPreference(getString(R.string.key_send_feedback));

            sendFeedbackPref.setOnPreferenceClickListener(preference -> {
                sendFeedback(activity);
                return true;
            });

            Preference manageFaqPreference = findPreference(getString(R.string.key_faq));

            manageFaqPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(activity, FaqActivity.class));
                return true;
            });

            Preference managePrivacyPolicy = findPreference(getString(R.string.key_privacy));

            managePrivacyPolicy.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(activity, PrivacyPolicyActivity.class));
                return true;
            });

            Preference notificationPref = findPreference(getString(R.string.key_notifications));
            // Always accepts the change, so the toggle saves its new value with no other effect.
            notificationPref.setOnPreferenceChangeListener((preference, o) -> true);

            Preference sipPref = findPreference(getString(R.string.key_sip));
            // Change listeners run before the new value is saved. sipSwitch is set to the opposite
            // of what P.getBackgroundSipEnabledPref reports at that moment (for example, true
            // gives false), and the flag marks a change for onBackPressed.
            sipPref.setOnPreferenceChangeListener((preference, o) -> {
                if (P.getBackgroundSipEnabledPref(preference.getContext())) {
                    Lg.d("sipPref", "false");
                    sipSwitchChanged = true;
                    sipSwitch = false;
                } else {
                    Lg.d("sipPref", "true");
                    sipSwitchChanged = true;
                    sipSwitch = true;
                }
                return true;
            });
        }
    }
}
