/*
 * Copies app users from the local database into the device contacts under the app's own account,
 * on a background thread started as soon as an instance is made. Each user who has a username, and
 * whose username no raw contact already holds in SYNC1, gets three queued inserts: the raw
 * contact, its display name and its phone number. All queued inserts go to the contacts provider
 * in one batch at the end. Any exception is logged and ends the pass.
 */
package com.jalrilin.ducommcore.apis.contacts

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import kotlin.concurrent.thread

/**
 * Writes every registered app user (an OiiUser with a username) that is not there yet as a raw
 * contact of the app's sync account, keyed by username in SYNC1. Runs on its own thread.
 */
class ContactsDatabase(context: Context) {

    init {
        // The thread keeps the application context rather than the caller's.
        val ctx = context.applicationContext
        thread {
            try {
                val cr = ctx.contentResolver
                // Both URIs carry CALLER_IS_SYNCADAPTER, so the provider takes the writes as
                // coming from the account's sync adapter, including the SYNC1 column.
                val rawUri = RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                val dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                val ops = ArrayList<ContentProviderOperation>()
                for (user in DatabaseManager.getInstance(ctx).contactList) {
                    val username = user.userName
                    if (U.isEmpty(username)) continue
                    // The check reads only what the provider already holds, not the queued
                    // inserts, so a username listed twice in one pass is inserted twice. A null
                    // cursor counts as absent.
                    val exists = cr.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
                            "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.SYNC1} = ?",
                            arrayOf(ACCOUNT_TYPE, username), null)?.use { it.count > 0 } ?: false
                    if (exists) continue
                    // back is the index of this user's raw-contact insert. The two data rows refer
                    // to it, so they receive the raw contact id that insert produces. Example: the
                    // first new user uses indexes 0 to 2 with back 0, and the second uses 3 to 5
                    // with back 3.
                    val back = ops.size
                    ops.add(ContentProviderOperation.newInsert(rawUri)
                            .withValue(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                            .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                            .withValue(RawContacts.SYNC1, username).build())
                    // The display name is contactName when it is not empty, otherwise oiiName,
                    // otherwise the username.
                    ops.add(ContentProviderOperation.newInsert(dataUri)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME,
                                    if (U.notEmpty(user.contactName)) user.contactName else user.oiiName ?: username).build())
                    ops.add(ContentProviderOperation.newInsert(dataUri)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, user.phoneNumber).build())
                }
                // Nothing is sent when every user was skipped.
                if (ops.isNotEmpty()) cr.applyBatch(ContactsContract.AUTHORITY, ops)
            } catch (e: Exception) {
                Lg.e(TAG, "Writing app contacts failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "ContactsDatabase"
        private const val ACCOUNT_NAME = "Dial"
        /**
         * ACCOUNT_TYPE is both written and matched by the existence query, so changing it hides
         * earlier contacts from that check.
         */
        private const val ACCOUNT_TYPE = "net.brivonor.dial"
    }
}
