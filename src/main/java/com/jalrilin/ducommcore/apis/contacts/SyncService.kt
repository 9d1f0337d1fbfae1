package com.jalrilin.ducommcore.apis.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hosts the contacts [SyncAdapter] for the system sync manager; one adapter per process.
 */
class SyncService : Service() {

    override fun onCreate() {
        synchronized(lock) {
            if (syncAdapter == null) syncAdapter = SyncAdapter(applicationContext, true)
        }
    }

    override fun onBind(intent: Intent): IBinder? = syncAdapter!!.syncAdapterBinder

    companion object {
        private val lock = Any()
        private var syncAdapter: SyncAdapter? = null
    }
}
