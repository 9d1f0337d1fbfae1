/*
 * Creates a phone contact under the app's own account type. addContact returns at once. On a new
 * thread it asks the account manager to add the account and deletes earlier raw contacts of that
 * account with a matching display name. It then applies one batch that inserts a raw contact, a
 * visibility setting and name, phone and profile data rows tied to it. Every URI passes through
 * addCallerIsSyncAdapterParameter, and failures are only printed, so the caller never learns the
 * outcome.
 */
package com.jalrilin.ducommcore.apis.contacts

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.app.Activity
import android.content.ContentProviderOperation
import android.net.Uri
import android.provider.ContactsContract

import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import java.util.ArrayList

/**
 * This class demonstrates how to use the [ContactsContract] provider
 * to create a contact on the phone.
 */
object ContactManager {
    private const val TAG = "ContactManager"
    /**
     * Mimetype of the last data row, whose DATA1, DATA2 and DATA3 hold the phone number, display
     * name and last name.
     */
    private const val MIME_TYPE = "vnd.android.cursor.item/com.sample.profile"

    /**
     * Adds a raw contact with the given name and phone number under the
     * Dial account, on a background thread.
     */
    @JvmStatic
    fun addContact(activity: Activity, name: String, lastName: String, phoneNumber: String) {

        // Joined with no space, so "Ana" and "Rao" give "AnaRao", the value DATA2 of the profile
        // row receives.
        val fullName = name + lastName
        var displayName = fullName
        // With both names empty, the phone number stands in, also as the given name and the name
        // matched for deletion.
        if (U.isEmpty(displayName)) {
            displayName = phoneNumber
        }

        Thread {
            // create a new contact
            Lg.d(TAG, "Going to add contact: name=" + name + ", lastName=" + lastName
                    + ", phoneNumber=" + phoneNumber)

            val mAccountManager = AccountManager
                    .get(activity)

            // This call does not block. The callback only reads the result to log success or print
            // the failure, and the steps below do not wait for it.
            mAccountManager.addAccount("net.brivonor.dial", "Full access", null, null, activity, AccountManagerCallback {
                try {
                    it.result
                    Lg.i("Account was created")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, null)

            // Deleting first means repeated calls for the same person leave one entry: "Ana" with
            // lastName "" matches "Ana", and "Ana" with "Rao" matches "Ana Rao".
            val contentResolver = activity.contentResolver
            // The provider shows the structured name below as given and family name joined by a
            // space, so that is the display_name to match.
            contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                    "account_type = ? AND display_name = ?",
                    arrayOf("net.brivonor.dial", if (U.isEmpty(fullName)) displayName else "$name $lastName".trim()))

            // Order matters: the raw contact insert is at index 0, and each data row's
            // back-reference to 0 fills in that new raw contact's id.
            val ops = ArrayList<ContentProviderOperation>()

            // Create a new RawContact under the Dial account
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(
                    ContactsContract.RawContacts.CONTENT_URI, true))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Dial")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "net.brivonor.dial")
                    .build())

            // Create contact visible to users
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(
                    ContactsContract.Settings.CONTENT_URI, true))
                    .withValue(ContactsContract.Settings.ACCOUNT_NAME, "Dial")
                    .withValue(ContactsContract.Settings.ACCOUNT_TYPE, "net.brivonor.dial")
                    .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1).build())

            // Create the contact's structured name entry
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(
                    ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            if (U.isEmpty(fullName)) displayName else name)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName).build())

            // Create the contact's phone numbers
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(
                    ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber).build())

            // Create a Data record of the custom profile type
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(
                    ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, MIME_TYPE)
                    .withValue(ContactsContract.Data.DATA1, phoneNumber)
                    .withValue(ContactsContract.Data.DATA2, displayName)
                    .withValue(ContactsContract.Data.DATA3, lastName).build())
            // An exception here is printed and not rethrown, so nothing tells the caller the
            // contact was not saved.
            try {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()

    }


    /**
     * Every caller passes true; caller_is_syncadapter=true marks the writes as made by the
     * account's sync adapter.
     */
    private fun addCallerIsSyncAdapterParameter(uri: Uri, isSyncOperation: Boolean): Uri {
        var uri = uri
        if (isSyncOperation) {
            uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
        }
        return uri
    }


}
