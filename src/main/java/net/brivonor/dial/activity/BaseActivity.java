/*
 * Base class for the app's screens. Subclasses answer hook methods for the layout, title,
 * subtitle, up arrow and animations, which onCreate reads once in that order. They may opt into
 * keyboard tracking by calling attachKeyboardListeners, and onDestroy removes that listener
 * unconditionally. signOut tears down the server session, cookies, preferences, SIP login and
 * database in one pass.
 */
package net.brivonor.dial.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.helpers.SipHelper;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.analytics.EventLogger;

/**
 * Inflates getLayoutResId(), applies the page title, subtitle and up arrow to the theme's action
 * bar, plays the entry/exit animations and reports keyboard show/hide to subclasses that attach
 * the keyboard listener.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * -1 means no baseline has been measured yet; the first layout pass sets it, and later passes
     * can only lower it.
     */
    private int keyboardBaseline = -1;
    private boolean keyboardShown = false;

    /**
     * Runs on every global layout of the root. For example, with a 2000 px root and a frame bottom
     * of 1900, the gap of 100 becomes the baseline. When the keyboard opens and r.bottom drops to
     * 1100, the gap is 900, keyboardHeight is 800, and onShowKeyboard(800) is called.
     * onShowKeyboard repeats on each layout pass while the keyboard stays open, whereas
     * onHideKeyboard fires only once, on the first pass back at the baseline.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = () -> {
        // The smallest gap below the visible frame (navigation bar) is the baseline.
        Rect r = new Rect();
        getRootLayout().getWindowVisibleDisplayFrame(r);
        int gap = getRootLayout().getRootView().getHeight() - r.bottom;
        if (keyboardBaseline < 0 || gap < keyboardBaseline) keyboardBaseline = gap;
        int keyboardHeight = gap - keyboardBaseline;
        if (keyboardHeight > 0) {
            keyboardShown = true;
            onShowKeyboard(keyboardHeight);
        } else if (keyboardShown) {
            keyboardShown = false;
            onHideKeyboard();
        }
    };

    protected abstract int getLayoutResId();

    protected boolean getDisplayHomeAsUpEnabled() {
        return false;
    }

    protected String getPageTitle() {
        return null;
    }

    protected String getPageSubtitle() {
        return null;
    }

    protected int getEntryAnimId() {
        return 0;
    }

    protected int getExitAnimId() {
        return 0;
    }

    /**
     * Defaults to the content frame. An override must return a view that exists for the whole life
     * of the activity, since both the keyboard listener and onDestroy call it.
     */
    protected ViewGroup getRootLayout() {
        return findViewById(android.R.id.content);
    }

    protected void onShowKeyboard(int keyboardHeight) {
    }

    protected void onHideKeyboard() {
    }

    protected void attachKeyboardListeners() {
        getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when both ids are 0, so the default transition applies.
        if (getEntryAnimId() != 0 || getExitAnimId() != 0)
            overridePendingTransition(getEntryAnimId(), getExitAnimId());
        setContentView(getLayoutResId());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getDisplayHomeAsUpEnabled());
            // A null title or subtitle leaves whatever the action bar already shows, such as the
            // label from the manifest.
            String title = getPageTitle();
            if (title != null) actionBar.setTitle(title);
            String subtitle = getPageSubtitle();
            if (subtitle != null) actionBar.setSubtitle(subtitle);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like the back key instead of navigating to a declared
        // parent.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removing a listener that was never added does nothing, so subclasses that never called
        // attachKeyboardListeners need nothing extra.
        getRootLayout().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        super.onDestroy();
    }

    /**
     * Logs out on the server, forgets the session, the preferences and the local data, and opens
     * the sign-in screen as a new task.
     */
    public void signOut(Context context) {
        EventLogger.Companion.getLogger().getInstance(context).signOut();
        // The logout request is issued while the session cookie is still set; clearCookie runs
        // only afterwards.
        Rester.execute(context, Rester.API.LOG_OUT, null, new Rester.ResterPack(context, null, null, false));
        SessionCookieManager.Companion.getInstance().clearCookie();
        P.clear(context);
        SipHelper.sipLogOut();
        // Table clearing runs on its own thread and is not awaited, so the sign-in screen can
        // start before the local data is gone.
        new Thread(() -> DatabaseManager.getInstance(context).clearAllTables()).start();
        Intent intent = new Intent(context, Access2ActivityWithGoogle.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity of the task, so back
        // cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
