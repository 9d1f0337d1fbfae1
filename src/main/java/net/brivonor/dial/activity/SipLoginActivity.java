/*
 * Collects a SIP account, password and server, stores them through P and registers them with the
 * SIP stack through DuLinphone. On create it prefills the fields from stored values, then either
 * starts the SIP service or shows the current status from S, switching to the logout button when
 * that status is OK. Registration results arrive as SipEvent messages on EventBus; each one
 * updates S and the status text, and a successful registration closes the screen. Logout clears
 * the fields and restores the login button.
 */
package net.brivonor.dial.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrilin.ducommcore.eventbus.SipEvent;
import com.jalrilin.ducommcore.helpers.SipHelper;
import com.jalrilin.ducommcore.sip.DuLinphone;
import com.jalrilin.ducommcore.sip.S;
import com.jalrilin.ducommcore.sip.SipStatus;
import com.jalrilin.ducommcore.sip.service.LinphoneService;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import net.brivonor.dial.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.core.LinphoneCore;

public class SipLoginActivity extends AppCompatActivity {

    private static final String TAG = "SipLoginActivity";
    private EditText mAccount;
    private EditText mPassword;
    private EditText mServer;
    private TextView tvRegistrationStatus;

    private Button mLogInBtn;
    private Button mLogOutBtn;
    private Button mCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sip_login);
        mAccount = findViewById(R.id.sip_account);
        mPassword = findViewById(R.id.sip_password);
        mServer = findViewById(R.id.sip_server);
        tvRegistrationStatus = findViewById(R.id.isRegistered);
        mLogInBtn = findViewById(R.id.press_login);
        mLogOutBtn = findViewById(R.id.press_logout);
        mCancel = findViewById(R.id.press_cancel);

        showSipIdPass();

        // When the service is not yet running no status is shown; it appears once a REG_STATE
        // event arrives.
        if (!LinphoneService.isReady()) {
            DuLinphone.startService(this);
        } else {
            // S.sipStatus is the shared status that onEvent keeps current through
            // S.setRegistrationState.
            SipStatus status = S.sipStatus;
            tvRegistrationStatus.setVisibility(View.VISIBLE);
            tvRegistrationStatus.setText("SIP STATUS : "+status.toString());
            if (status == SipStatus.OK) {
                showLogOutButton();
            }
        }

        mLogInBtn.setOnClickListener(v -> {
            login();
        });

        mLogOutBtn.setOnClickListener(v -> {
            logout();
        });

        mCancel.setOnClickListener(v -> {
            finish();
        });
    }

    private void stopService() {
    }

    private void showSipIdPass() {
        String sipHostUrl= P.getSipHostUrl(this);
        String sipNumber = P.getSipNumber(this);
        String sipPass = P.getSipPassword(this);

        Lg.d(TAG, "Sip number: "+ sipNumber);

        // A stored value replaces the field text only when it is non-empty; otherwise the layout's
        // own initial text stays.
        if (!U.isEmpty(sipNumber)) {
            mAccount.setText(sipNumber);
        }

        if (!U.isEmpty(sipHostUrl)) {
            mServer.setText(sipHostUrl);
        }

        if (!U.isEmpty(sipPass)) {
            mPassword.setText(sipPass);
        }
    }

    private void resetSipIdPassUI() {
        mAccount.setText("");
        mServer.setText("");
        mPassword.setText("");
    }

    /**
     * BACKGROUND mode delivers events off the main thread, which is why the view changes below go
     * through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SipEvent event) {
        Lg.d(TAG, " Event Got");
        switch (event.getType()) {
            case REG_STATE:
                final LinphoneCore.RegistrationState _regState = event.getRegState();
                /**
                 *  Update the global sipStatus
                 */
                S.setRegistrationState(_regState);
                // Captured as a string, so the UI lambda compares names rather than enum values.
                final String regState = _regState.toString();
                runOnUiThread(() -> {
                    tvRegistrationStatus.setVisibility(View.VISIBLE);
                    tvRegistrationStatus.setText(regState);
                    // On success the screen closes; any other state just stays shown.
                    if (regState.equals(LinphoneCore.RegistrationState.RegistrationOk.toString())) {
                        showLogOutButton();
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run again after onStop while the activity is still registered, and EventBus
        // throws on a second register of the same subscriber, so this check avoids that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            Lg.d(TAG, "Event Registered");
        } else {
            Lg.d(TAG, "Event not Registered");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showLogInButton() {
        mLogInBtn.setVisibility(View.VISIBLE);
        mLogOutBtn.setVisibility(View.GONE);
    }

    private void showLogOutButton() {
        mLogInBtn.setVisibility(View.GONE);
        mLogOutBtn.setVisibility(View.VISIBLE);
    }

    public void login() {

        String account = mAccount.getText().toString();
        String password = mPassword.getText().toString();
        String domain = mServer.getText().toString();
        boolean useTcp = false;
        // Default transport, used when the server text has no sip: or sips: prefix.
        String transport = "sips";

        // "sip:host" gives transport "sip" and domain "host". "sips:host:5061" gives "sips" and
        // "host:5061". The prefix keeps its case, so "SIP:host" gives "SIP". Text without one of
        // these prefixes is taken whole as the domain.
        if (domain.toLowerCase().startsWith("sip:") || domain.toLowerCase().startsWith("sips:")) {
            try {
                int index = domain.indexOf(':');
                transport = domain.substring(0,index);
                domain = domain.substring(index + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Save the userDetails to SharedPrefs
         */
        Context applicationContext = getApplicationContext();
        // Values are saved before registering, so showSipIdPass can prefill them next time whether
        // or not registration succeeds.
        P.setSipHostUrl(applicationContext,domain);
        P.setSipNumber(applicationContext,account);
        P.setSipPassword(applicationContext,password);

        // Each login uses up one TCP retry. With a limit of 2, useTcp is true and 1 is stored; at
        // 0, useTcp is false and -1 is stored, so later logins keep useTcp false.
        int numberOfTries = SipHelper.INSTANCE.getTcpRetryLimit();

        useTcp = (numberOfTries > 0);
        // setAccount must come before login, because login is passed only the account name.
        DuLinphone.setAccount(account, password, domain,useTcp, transport);
        SipHelper.INSTANCE.setTcpRetryLimit(numberOfTries-=1);
        DuLinphone.login(account);
    }

    public void logout() {
        DuLinphone.logout();
        showLogInButton();
        // Clears only the three on-screen fields.
        resetSipIdPassUI();
    }

}
