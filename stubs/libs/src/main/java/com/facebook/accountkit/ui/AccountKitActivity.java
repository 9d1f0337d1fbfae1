// Stand-in for the Account Kit sign-in service (gone): its sign-in screen closes at once as cancelled.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                new AccountKitLoginResult(null, true, null, null)));
        finish();
    }
}
