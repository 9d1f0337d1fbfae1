/*
 * Opens the settings page and drives its preference rows. The notifications switch must gate
 * recharge notifications. The background-SIP switch must be saved and announced on the EventBus
 * once the page closes. The FAQ, privacy, terms and about screens must open with their expected
 * URLs or titles. Preferences are looked up in the PreferenceFragment at android.R.id.content, so
 * settings must be started before pref is called.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.webkit.WebView;

import com.jalrilin.ducommcore.eventbus.BackgroundSipEnableEvent;
import com.jalrilin.ducommcore.notification.NotificationHelper;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.AboutActivity;
import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.FaqActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.PrivacyPolicyActivity;
import net.brivonor.dial.activity.SettingsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class SettingsPagesTest extends JobTest {
    /**
     * Keeps the flag of the last BackgroundSipEnableEvent; it stays null until an event arrives,
     * so asserting TRUE tells a missing event apart from a false one.
     */
    public static class SipEvents {
        Boolean enabled;

        @Subscribe
        public void on(BackgroundSipEnableEvent e) {
            enabled = e.isEnabled();
        }
    }

    SettingsActivity settings;

    /**
     * Looks the row up by its string-resource key in the fragment of the current settings
     * activity.
     */
    Preference pref(int key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(context.getString(key));
    }

    /** A tap on a switch row: the change listener decides, then the switch flips. */
    static void toggle(Preference p) {
        // The row must be a TwoStatePreference or the cast throws; the listener gets the opposite
        // of the current state, and the switch flips only if the listener returns true.
        TwoStatePreference s = (TwoStatePreference) p;
        if (s.getOnPreferenceChangeListener().onPreferenceChange(s, !s.isChecked())) s.setChecked(!s.isChecked());
    }

    /** Starts the page a preference row opens and returns the URL its WebView loaded. */
    <T extends Activity> String pageUrl(Class<T> type, Intent intent) {
        T page = start(type, intent).get();
        // Reads the last URL loaded into the page's R.id.webview through Robolectric's WebView
        // shadow, without any real network load.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    int notificationCount() {
        // Counts every notification posted so far through the shadowed NotificationManager.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void notificationAndBackgroundSipSwitchesTakeEffect() {
        settings = start(SettingsActivity.class, new Intent(context, SettingsActivity.class)).get();
        assertEquals("1.0.12", pref(R.string.app_version_key).getSummary().toString());

        // Notifications start on, so the first toggle turns them off and the recharge notification
        // is dropped (count 0); the second toggle turns them back on and exactly one is posted.
        toggle(pref(R.string.key_notifications));
        assertFalse(P.getIsNotificationOnFromSettingsPref(context));
        NotificationHelper.createRechargeNotification(context, "Dial", "recharged");
        assertEquals(0, notificationCount());
        toggle(pref(R.string.key_notifications));
        NotificationHelper.createRechargeNotification(context, "Dial", "recharged");
        assertEquals(1, notificationCount());

        SipEvents events = new SipEvents();
        EventBus.getDefault().register(events);
        try {
            // Background SIP starts off, so one toggle enables it; the event is checked only after
            // onBackPressed, where the page is expected to post it.
            toggle(pref(R.string.key_sip));
            assertTrue(P.getBackgroundSipEnabledPref(context));
            settings.onBackPressed();
            assertEquals(Boolean.TRUE, events.enabled);
        } finally {
            // Unregistered in finally so the subscriber does not stay on the shared default bus.
            EventBus.getDefault().unregister(events);
        }
        // With background SIP on, closing the hub leaves the SIP service running.
        P.setFCMDeviceToken(context, "token-settings");
        // The hub is run through pause, stop and destroy with a push token already stored; the
        // next assertion expects no service stop to have been recorded.
        start(NavigationActivity.class, new Intent(context, NavigationActivity.class)).pause().stop().destroy();
        assertNull(shadowOf((Application) context).getNextStoppedService());
    }

    @Test
    public void faqPrivacyTermsAndAboutPagesOpen() {
        settings = start(SettingsActivity.class, new Intent(context, SettingsActivity.class)).get();
        Preference faq = pref(R.string.key_faq);
        // The click listener is called directly, and nextStarted(settings) hands the intent it
        // started to pageUrl.
        faq.getOnPreferenceClickListener().onPreferenceClick(faq);
        assertEquals("https://files.example/dial/faq.html", pageUrl(FaqActivity.class, nextStarted(settings)));
        Preference privacy = pref(R.string.key_privacy);
        privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
        assertEquals("https://app.example/privacy.html", pageUrl(PrivacyPolicyActivity.class, nextStarted(settings)));

        // The terms link on the sign-in screen opens PrivacyPolicyActivity too; the intent decides
        // the terms title and a URL different from the privacy one.
        Activity signIn = start(Access2ActivityWithGoogle.class, new Intent(context, Access2ActivityWithGoogle.class)).get();
        signIn.findViewById(R.id.tvTermsLogin).performClick();
        Intent terms = nextStarted(signIn);
        PrivacyPolicyActivity page = start(PrivacyPolicyActivity.class, terms).get();
        assertEquals(context.getString(R.string.title_terms), page.getSupportActionBar().getTitle().toString());
        assertEquals("https://docs.example/terms.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        AboutActivity about = start(AboutActivity.class, new Intent(context, AboutActivity.class)).get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
    }
}
