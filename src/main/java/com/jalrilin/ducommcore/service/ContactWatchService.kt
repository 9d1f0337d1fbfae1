/*
 * Started, unbindable service: onCreate builds the observer with a main-looper Handler, so its
 * callbacks run on the main thread, and onDestroy unregisters it.
 */
package com.jalrilin.ducommcore.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.ContactsContract
import com.jalrilin.ducommcore.utils.MyContentObserver
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Keeps a [MyContentObserver] registered on the contacts provider while the service lives.
 */
class ContactWatchService : Service() {

    private var observer: MyContentObserver? = null

    override fun onCreate() {
        super.onCreate()
        observer = MyContentObserver(Handler(Looper.getMainLooper()), applicationContext,
                PhoneNumberUtil.createInstance(applicationContext))
        // true also reports changes under the URI, such as single contact rows.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer!!)
    }

    /**
     * After a kill the system recreates the service, and onCreate registers a new observer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        observer?.let { contentResolver.unregisterContentObserver(it) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null
}
