/*
 * Watches for changes in the contacts provider and handles only the most recently updated contact.
 * Its phone numbers that are new, or whose stored OiiUser is not marked "contact_sent", are
 * collected. They are saved to the local database first and then posted through ContactSyncApis.
 * If the post succeeds, the registered contacts are requested and an EventBus UI-refresh event is
 * sent; if it fails, only the refresh event is sent. Nothing runs for self-caused changes or when
 * READ_CONTACTS is not granted.
 */
package com.jalrilin.ducommcore.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import com.jalrilin.ducommcore.apis.contacts.ContactSyncApis;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;
import com.jalrilin.ducommcore.model.UserItem;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MyContentObserver extends ContentObserver {
    /**
     * Used for the permission check, the ContentResolver, DatabaseManager and both ContactSyncApis
     * calls.
     */
    private Context context;
    /**
     * Stays null when the two-argument constructor is used, and is passed unchanged to
     * U.parsePhoneNumberForOii.
     */
    private PhoneNumberUtil phoneUtil = null;
    private String TAG = MyContentObserver.class.getSimpleName();


    public MyContentObserver(Handler handler, Context c) {
        super(handler);
        this.context = c;
    }

    public MyContentObserver(Handler handler, Context context, PhoneNumberUtil phoneUtil) {
        super(handler);
        this.context = context;
        this.phoneUtil = phoneUtil;

    }


    /**
     * Left empty on purpose, so all the work happens in the Uri-taking overload below.
     */
    @Override
    public void onChange(boolean selfChange) {
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // selfChange is true when this observer caused the change itself, and such notifications
        // are ignored.
        if (!selfChange) {
            Cursor cur = null;
            Cursor pCur = null;
            try {
                // Without READ_CONTACTS the whole body is skipped and nothing is reported.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    ContentResolver cr = context.getContentResolver();
                    // Ascending order of CONTACT_LAST_UPDATED_TIMESTAMP puts the newest-updated
                    // contact in the last row, which moveToLast then selects.
                    cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " ASC");
                    if (cur != null && (cur.getCount() > 0)) {
                        // Only the most recently added or updated contact is examined
                        cur.moveToLast();
                        ArrayList<OiiUser> newUsers = new ArrayList<>();
                        PhoneContact phoneContact = null;
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        // HAS_PHONE_NUMBER comes back as a string and must be parsed. A value of
                        // "0" skips the phone query and leaves newUsers empty, so nothing is saved
                        // or posted.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // The contact id is bound as a selection argument, so every phone row
                            // of that single contact is returned.
                            pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (phoneNumber != null && phoneNumber.length() > 0) {
                                        // Only spaces are removed, so "+1 555 0100" becomes
                                        // "+15550100"; other separators are left for
                                        // U.parsePhoneNumberForOii.
                                        phoneNumber = phoneNumber.replace(" ", "");
                                    }
                                    String name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    String photo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                                    String tmp = "Name : " + name + " Contact No. : " + phoneNumber + " Photo: " + photo;
                                    Lg.d(TAG, "Name: " + name + " Contact No: " + phoneNumber + " Photo: " + photo + " id: " + id);
                                    // Rows with a null number are skipped, but an empty string
                                    // still gets through.
                                    if (phoneNumber != null) {
                                        if (photo == null) {
                                            // A missing thumbnail is stored as the literal text
                                            // "null" rather than as null.
                                            photo = "null";
                                        }
                                        // This is reassigned for each valid row. All rows share
                                        // one id, so after the loop it holds the last row's name
                                        // and photo.
                                        phoneContact = new PhoneContact(id, name, photo);
                                        String contactNo = U.parsePhoneNumberForOii(phoneUtil, phoneNumber);
                                        // The lookup uses the parsed number, so the same number
                                        // written in two formats maps to one stored OiiUser.
                                        OiiUser user = DatabaseManager.getInstance(context).getOiiUser(contactNo);
                                        if (user != null) {
                                            // A number is queued again whenever its stored flag is
                                            // anything other than "contact_sent", for example when
                                            // an earlier post did not complete.
                                            if (!user.getSentToServer().equals("contact_sent")) {
                                                newUsers.add(new OiiUser(contactNo, phoneNumber, id));
                                            }
                                        } else {
                                            newUsers.add(new OiiUser(contactNo, phoneNumber, id));
                                        }
                                    } else {
                                        Lg.d(TAG, "Contact No is null");
                                    }
                                }
                                pCur.close();
                            }
                        }
                        if (!newUsers.isEmpty()) {
                            ArrayList<UserItem> items = new ArrayList<>();
                            // All queued numbers are grouped under one UserItem that carries the
                            // single PhoneContact.
                            items.add(new UserItem(phoneContact, newUsers));
                            // The local insert happens before the network post, so it is kept
                            // whether the post succeeds or fails.
                            savedUpdatedDataInDb(items);
                            new ContactSyncApis(context).post(items, new GenericCallbacks() {
                                @Override
                                public void onSuccess(Object... params) {
                                    getRegisteredContacts();
                                    updateContactFragmentUI();
                                }

                                @Override
                                public void onError(String error) {
                                    updateContactFragmentUI();
                                }
                            });
                        }
                        cur.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The isClosed checks stop a cursor already closed in the normal path from being
                // closed a second time after an exception.
                if (pCur != null && !pCur.isClosed()) {
                    pCur.close();
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Calls ContactSyncApis.get with true; both callbacks only make Lg.d calls and return nothing
     * to the caller.
     */
    private void getRegisteredContacts() {
        new ContactSyncApis(context).get(true, new GenericCallbacks() {
            @Override
            public void onSuccess(Object... params) {
                Lg.d(TAG, "Registered User get");
            }

            @Override
            public void onError(String error) {
                Lg.d(TAG, "Registered User get failed ");
            }
        });
    }

    /**
     * Subscribers to NavigationActivityEvent receive UPDATE_USER_CACHE together with the "My
     * Content Observer" label.
     */
    private void updateContactFragmentUI() {
        EventBus.getDefault().post(new NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_USER_CACHE, "My Content Observer"));
    }


    /**
     * Flattens the items into one contact list and one user list, then hands each list to
     * DatabaseManager in a single insert call.
     */
    private void savedUpdatedDataInDb(ArrayList<UserItem> dataList) {
        ArrayList<PhoneContact> phoneContacts = new ArrayList<>();
        ArrayList<OiiUser> oiiUsers = new ArrayList<>();
        for (UserItem item : dataList) {
            phoneContacts.add(item.getContact());
            oiiUsers.addAll(item.getUsers());
        }
        DatabaseManager.insertInPhoneContact(phoneContacts);
        DatabaseManager.insertInOiiUser(oiiUsers);

    }
}
