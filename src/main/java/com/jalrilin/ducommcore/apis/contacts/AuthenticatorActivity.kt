/*
 * Adds the app's account with no UI: it registers the account without a password, turns on
 * automatic contacts sync for it, reports the account name and type to the account manager, and
 * closes at once.
 */
package com.jalrilin.ducommcore.apis.contacts

import android.accounts.Account
import android.accounts.AccountAuthenticatorActivity
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract

import com.jalrilin.ducommcore.utils.Lg

class AuthenticatorActivity : AccountAuthenticatorActivity() {

    private var mAccountManager: AccountManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lg.i("AuthenticatorActivity")
        val result = Intent()
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Dial")
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "net.brivonor.dial")
        result.putExtra(AccountManager.KEY_AUTHTOKEN, "836")
        val account = Account("Dial", "net.brivonor.dial")
        mAccountManager = AccountManager.get(this)
        // addAccountExplicitly returns false if the account already exists; the result is not
        // checked, so the steps below run either way.
        mAccountManager!!.addAccountExplicitly(account, null, null)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
        // The result must be set before finish(), which is where AccountAuthenticatorActivity
        // delivers it.
        setAccountAuthenticatorResult(result.extras)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

}
