/*
 * Hosts the account authenticator: onCreate builds it and onBind hands its binder to the system.
 */
package com.jalrilin.ducommcore.apis.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.jalrilin.ducommcore.utils.Lg

/**
 * Service that exposes the binder of the account [Authenticator].
 */
class AuthenticationService : Service() {
    companion object {
        private const val TAG = "AuthenticationService"
    }

    private var mAuthenticator: Authenticator? = null

    override fun onCreate() {
        Lg.v(TAG, "Authentication Service started.")
        mAuthenticator = Authenticator(this)
    }

    override fun onDestroy() {
        Lg.v(TAG, "Authentication Service stopped.")
    }

    override fun onBind(intent: Intent): IBinder? {
        Lg.v(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent $intent")
        // The !! relies on onCreate, which Android runs before onBind, having set mAuthenticator.
        return mAuthenticator!!.iBinder
    }
}
