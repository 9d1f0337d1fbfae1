package com.jalrilin.ducommcore.apis.contacts

import android.provider.ContactsContract.Contacts

/**
 * Query of the device contacts read by the sync: columns 0 _ID, 1 LOOKUP_KEY, 2 display name,
 * 3 photo thumbnail URI, 4 HAS_PHONE_NUMBER.
 */
object ContactsQuery {
    @JvmField
    val PROJECTION = arrayOf(Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI, Contacts.HAS_PHONE_NUMBER)

    @JvmField
    val SELECTION: String? = null

    @JvmField
    val SORT_ORDER: String? = Contacts.SORT_KEY_PRIMARY
}
