/*
 * Sends the user's contact phone numbers to a server, fetches back which contacts are registered,
 * and records both results in the local database. post and postOiiUsers normalize each OiiUser
 * number with U.parsePhoneNumberForOii and put the numbers into a JSON "contacts" array;
 * postOiiUsers also adds a "names" object keyed by number. Both send it through Rester.execute as
 * POST_CONTACTS, then mark each sent number contact_sent or contact_not_sent depending on the HTTP
 * status. get asks for registered contacts, optionally only those that joined after the stored
 * last join time, flags matching database rows, and saves the newest joinedAt for the next
 * filtered call. Outcomes reach the caller through the optional GenericCallbacks.
 */
package com.jalrilin.ducommcore.apis.contacts

import android.content.Context

import androidx.collection.ArrayMap

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.model.SingletonHolder
import com.jalrilin.ducommcore.model.UserItem
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.net.HttpURLConnection

import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ContactSyncApis(val context: Context) {
    private val TAG = ContactSyncApis::class.java.simpleName

    /**
     * Built once per instance from the context and shared by number parsing in both post methods
     * and by the match check in get.
     */
    private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.createInstance(context)

    fun post(contactList: List<UserItem>, callBack: GenericCallbacks? = null) {
        val newContacts = ArrayList<OiiUser?>()
        for (contact in contactList) {
            // A UserItem can hold several users, so all of them are flattened into one list and
            // sent in a single request.
            newContacts.addAll(contact.users)
        }
        val newContactsJsonArray = JSONArray()
        for (contact in newContacts) {
            // A null contact fails at the !! and a number that cannot be parsed throws; both are
            // caught, so that entry is left out and the rest continue. Only numbers that reach the
            // array are later marked in the database.
            try {
                val phoneNumber = U.parsePhoneNumberForOii(
                    phoneUtil,
                    contact!!.phoneNumberOiiFormat
                )
                newContactsJsonArray.put(phoneNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val params = ArrayMap<String, Any>()
        params["contacts"] = newContactsJsonArray
        // Rester.getPUTBody serializes the params map into the request body.
        val putBody: RequestBody = Rester.getPUTBody(params)

        val myUsername = P.getUserName(context)
        Lg.d(TAG, "Post: myUsername: $myUsername : $newContactsJsonArray")
        // Rester.execute receives its arguments in this order: the username first, then the body.
        Rester.execute(
            context,
            Rester.API.POST_CONTACTS,
            arrayOf(
                myUsername,
                putBody
            ),
            Rester.ResterPack(context, { status, result, headers ->
                if (status == HttpURLConnection.HTTP_OK) {
                    Lg.d(TAG, "Post API Response: $status, \n$result, \n$headers")
                    // The caller is notified before the database rows are marked, so code in
                    // onSuccess may still see the old sent status.
                    callBack?.onSuccess()

                    //Mark every sent phone number as sent in the Db
                    for (i in 0 until newContactsJsonArray.length()) {
                        val sentPhone = newContactsJsonArray.getString(i)
                        // Each parsed number gets its own update. For example, three numbers in
                        // the array lead to three calls with "contact_sent". If getInstance
                        // returns null, the update is skipped without any error.
                        DatabaseManager.getInstance(context)?.updateSentToServerUsername(
                            sentPhone,
                            "contact_sent"
                        )
                    }

                } else {
                    // Any status other than 200 counts as a failure here, and every number in the
                    // request is marked contact_not_sent.
                    callBack?.onError("Error")
                    for (i in 0 until newContactsJsonArray.length()) {
                        val sentPhone = newContactsJsonArray.getString(i)
                        DatabaseManager.getInstance(context)?.updateSentToServerUsername(
                            sentPhone,
                            "contact_not_sent"
                        )
                    }
                }

            }, { isNetOn ->
                Lg.e(TAG, "is-Net-On: $isNetOn")
                // The second lambda reports connectivity. Only a false value reaches onError, and
                // no database row is marked on this path.
                if (!isNetOn) {
                    callBack?.onError("isNetOn false")
                }
            }, false)
        )
    }
    
    /**
     * Works like post but takes a flat list, so there is no UserItem unwrapping and no null check.
     * It also sends each contact's name next to its number.
     */
    fun postOiiUsers(newContacts: List<OiiUser>, callBack: GenericCallbacks? = null){
        val newContactsJsonArray = JSONArray()
        val newContactsJsonArrayNames = JSONObject()

        for (contact in newContacts) {
            try {
                val phoneNumber = U.parsePhoneNumberForOii(
                    phoneUtil,
                    contact.phoneNumberOiiFormat
                )

                val contactName = contact.contactName
                newContactsJsonArray.put(phoneNumber)
                // The names object is keyed by the normalized number. If two contacts share a
                // number, both appear in the array, but the later name replaces the earlier one in
                // the object.
                newContactsJsonArrayNames.put(phoneNumber, contactName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val params = ArrayMap<String, Any>()
        params["contacts"] = newContactsJsonArray
        params["names"] = newContactsJsonArrayNames
        
        val putBody: RequestBody = Rester.getPUTBody(params)

        val myUsername = P.getUserName(context)
        Lg.d(TAG, "Post: myUsername: $myUsername : $newContactsJsonArray")
        Rester.execute(
            context,
            Rester.API.POST_CONTACTS,
            arrayOf(
                myUsername,
                putBody
            ),
            Rester.ResterPack(context, { status, result, headers ->
                if (status == HttpURLConnection.HTTP_OK) {
                    Lg.d(TAG, "Post API Response: $status, \n$result, \n$headers")
                    callBack?.onSuccess()

                    //Mark every sent phone number as sent in the Db
                    for (i in 0 until newContactsJsonArray.length()) {
                        val sentPhone = newContactsJsonArray.getString(i)
                        DatabaseManager.getInstance(context)?.updateSentToServerUsername(
                            sentPhone,
                            "contact_sent"
                        )
                    }

                } else {
                    callBack?.onError("Error")
                    for (i in 0 until newContactsJsonArray.length()) {
                        val sentPhone = newContactsJsonArray.getString(i)
                        DatabaseManager.getInstance(context)?.updateSentToServerUsername(
                            sentPhone,
                            "contact_not_sent"
                        )
                    }
                }

            }, { isNetOn ->
                Lg.e(TAG, "is-Net-On: $isNetOn")
                if (!isNetOn) {
                    callBack?.onError("isNetOn false")
                }
            }, false)
        )
    }

    /**
     * Returns right away with a copy of the database contact list. The server's answer is handled
     * in the response lambda and is reported only through the callback.
     */
    fun get(isFilterByLastJoinAt: Boolean, callback: GenericCallbacks? = null): ArrayList<OiiUser> {
        val db = DatabaseManager.getInstance(context)

        val myUserName = P.getUserName(context)
        
        val lastContactJoinAt = P.getLastContactJoinAt(context)
        Lg.d(TAG, "GET_CONTACTS __ lasContactJoinAt: $lastContactJoinAt")
        var api = Rester.API.GET_CONTACTS
        var params: Array<Any> = arrayOf(myUserName)
        
        // The filtered API is used only when the caller asks for it and a join time was saved by
        // an earlier call. On a first run nothing is stored yet, so the full GET_CONTACTS request
        // with only the username is sent.
        if (!U.isEmpty(lastContactJoinAt) && isFilterByLastJoinAt) {
            api = Rester.API.GET_CONTACTS_LAST_JOIN_AT
            params = arrayOf(myUserName, lastContactJoinAt)
        }
        
        
        Rester.execute(context, api, params,
            Rester.ResterPack(context, { status, result, headers ->
                if (status == HttpURLConnection.HTTP_OK) {
                    Lg.d(
                        TAG,
                        "GET_CONTACTS_RESPONSE: ${U.getJSONObjectJ(result, "data")}"
                    )
                    // The registered users are read from result.data.registeredContatcs, spelled
                    // exactly as the server key.
                    val registeredContactsJsonArray = U.getJSONArrayJ(
                        U.getJSONObjectJ(
                            result,
                            "data"
                        ), "registeredContatcs"
                    )
                    Lg.d(TAG, "get response: callback: $callback: $registeredContactsJsonArray")

                    Lg.d(
                        TAG,
                        "GET_CONTACTS_RESPONSE_ARRAY: $registeredContactsJsonArray"
                    )
                    val entries = registeredContactsJsonArray.length()
                    // These trackers collect, across all entries, the newest join time, whether
                    // any row was updated, and every username returned.
                    var lastJoinedAtDate = ""
                    var timeStamp = 0L
                    var isAnyUserRegistered = false
                    val registeredUsersArrayList = ArrayList<String>()
                    for (i in 0 until entries) {
                        try {
                            val registerContactItem = registeredContactsJsonArray[i] as JSONObject
                            // Pulling items from the array
                            val username = U.getStringJ(registerContactItem, "username")
                            val displayName = U.getStringJ(registerContactItem, "name")
                            U.getStringJ(registerContactItem, "proPicLarge")
                            val joinedAt = U.getStringJ(registerContactItem, "joinedAt")
                            U.getStringJ(registerContactItem, "updatedAt")
                            U.getStringJ(registerContactItem, "lastSeen")
                            val contactName = U.getStringJ(registerContactItem, "contactName")


                            // Keep the latest joinedAt seen so far
                            val currentTimeStamp = U.getTimeStampWithTimeZone(joinedAt)
                            // The comparison is strictly greater, so on a tie the first entry is
                            // kept. For example, stamps 1000, 3000, 2000 leave timeStamp at 3000
                            // and lastJoinedAtDate set to that entry's string.
                            if (currentTimeStamp > timeStamp) {
                                timeStamp = currentTimeStamp
                                lastJoinedAtDate = joinedAt
                            }

                            Lg.d(
                                TAG,
                                "GET_CONTACTS_RESPONSE_CONTACT_ITEM: username: $username displayName: $displayName contactName: $contactName "  +
                                        "Last JoinAt: $joinedAt timeStamp: $currentTimeStamp " + "Time Stamp to Str: ${U.getTimeStr(currentTimeStamp)}"
                            )
                            
                            // Every username from the server is added to the callback list, even
                            // if it has no database row or its number does not match.
                            registeredUsersArrayList.add(username)
                            var registeredUser =
                                db.getOiiUser(username)
                            if (registeredUser != null) {
                                // The server username is compared with the stored number using
                                // libphonenumber. Any result other than NOT_A_NUMBER or NO_MATCH
                                // counts as the same contact and is flagged as registered.
                                val matchType = phoneUtil.isNumberMatch(
                                    username,
                                    registeredUser.phoneNumberOiiFormat
                                )
                                if (matchType != PhoneNumberUtil.MatchType.NOT_A_NUMBER && matchType != PhoneNumberUtil.MatchType.NO_MATCH) {
                                    Lg.d(
                                        TAG,
                                        "Adding Contact: " + registeredUser + ".phoneNumberOiiFormat"
                                    )
                                    db.updateRegisteredUsername(username)
                                    isAnyUserRegistered = true
                                }
                            } else {
                                Lg.e(TAG, "Same Contact Null In Db")
                            }
                        } catch (e: JSONException) {
                            // An entry that throws a JSONException is skipped, and the loop
                            // continues with the next entry.
                            e.printStackTrace()
                        }
                    }
                    if (!U.isEmpty(lastJoinedAtDate)) {
                        // Saving the newest join time means the next filtered call asks only for
                        // contacts that joined later. If no entry gave a usable stamp, the stored
                        // value is kept.
                        P.setLastContactJoinAt(context, lastJoinedAtDate)
                    }

                    if (isAnyUserRegistered){
                        // The event is posted at most once per response, no matter how many rows
                        // were updated.
                        EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_USER_CACHE, "Registered User get"))
                    }

                    callback?.onSuccess(registeredUsersArrayList)
                } else {
                    callback?.onError("Get Registered Contact Error")
                }
            }, { isNetOn ->
                if (!isNetOn) {
                    // As in post, only a false connectivity value is turned into an error
                    // callback.
                    callback?.onError("isNetOn: false")
                }
                Lg.d(TAG, "Net Not connected: $isNetOn")
            }, false)
        )
        // The list is read after Rester.execute is called, and ArrayList copies it, so later
        // changes to db.contactList do not affect the returned list.
        return ArrayList(
            db.contactList
        )
    }
    
    
    /**
     * The companion passes the constructor reference to SingletonHolder, so callers get an
     * instance through the companion by supplying a Context.
     */
    companion object : SingletonHolder<ContactSyncApis, Context>(::ContactSyncApis)

}
