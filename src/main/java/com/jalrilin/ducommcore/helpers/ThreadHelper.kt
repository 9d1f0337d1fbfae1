/*
 * Resolves readable names for chat threads and their members, and sends mute and block requests to
 * the server while keeping the thread-details cache in step. Name lookups read the member list
 * from a JSON array of usernames. They work down a chain of sources: the cached Oii user, the
 * phone-keyed user cache through UserNameHelper, and then the database. A missing name is marked
 * with the literal text "null" rather than Kotlin null. The four server actions share one shape:
 * the cache changes only after ThreadApis reports success, then the caller's callback fires, and
 * errors are logged and passed on.
 */
package com.jalrilin.ducommcore.helpers

import android.content.Context

import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.db.MessageThread
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import org.json.JSONArray
import org.json.JSONException

object ThreadHelper {
    /**
     * Every log line here uses MessageThread's simple name as its tag.
     */
    private val TAG = MessageThread::class.java.simpleName

    @JvmStatic
    fun getOpponentNameFromUserStr(myUserName: String, userStr: String): String {
        // The text "null" marks that no other member has been found yet.
        var opponentUserName = "null"
        try {
            val jaUsers = JSONArray(userStr)
            val len = jaUsers.length()
            // Each non-self entry overwrites the last, so the final one wins: for me "a" and
            // ["b","a","c"], the result is "c".
            for (i in 0 until len) {
                val username = jaUsers[i].toString()
                if (username != myUserName) {
                    opponentUserName = username
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // A one-member thread, an array holding only the caller, or unparseable JSON all fall back
        // to the caller's own name.
        return if (opponentUserName != "null") opponentUserName else myUserName
    }

    /**
     * Runs the thread-name chain with the text "null" as the thread name, so the lookups happen
     * only if U.isEmpty counts that text as empty.
     */
    @JvmStatic
    fun getUserDisplayName(username: String, phoneUtil: PhoneNumberUtil): String = getRealThreadName(username,"null", phoneUtil)

    @JvmStatic
    fun getRealThreadName(threadOpponentUsername: String, threadName: String, phoneUtil: PhoneNumberUtil): String {
        var displayName = threadName
        // An explicit thread name is returned untouched; the lookups run only when U.isEmpty
        // rejects it.
        if (U.isEmpty(threadName)) {
            val oiiUser = CacheManager.getOiiUser(threadOpponentUsername)
            val oiiName = getOiiNameFromOiiUser(oiiUser)
            if (!U.isEmpty(oiiName)) {
                return oiiName
            }
            // Tried only when the cached Oii user has no usable name; with no cache entry,
            // UserNameHelper returns the parsed phone form.
            val contactName = UserNameHelper.getDisplayName(phoneUtil, threadOpponentUsername)
            if (!U.isEmpty(contactName)) {
                return contactName
            }
        }
        // Reached with the original threadName when both lookups come back empty.
        return displayName
    }

    @JvmStatic
    fun getRealGroupName(context: Context, groupThreadName: String, userStr: String, phoneUtil: PhoneNumberUtil): String {
        var displayName
                = groupThreadName
        // Only nameless groups get a generated name, built in array order and joined with ", ":
        // ["a","b"], where only a has the Oii name "Ann", gives "Ann, " followed by b's contact or
        // database name.
        if (U.isEmpty(groupThreadName)) {
            try {
                val jaUsers = JSONArray(userStr)
                val builder = StringBuilder()
                val len = jaUsers.length()
                for (i in 0 until len) {
                    var username = jaUsers[i].toString()
                    val oiiUser = CacheManager.getOiiUser(username)
                    if (oiiUser != null) {
                        if (!U.isEmpty(oiiUser.oiiName)) {
                            builder.append(oiiUser.oiiName)
                        } else {
                            var memberName = UserNameHelper.getDisplayName(phoneUtil, username)
                            // A result equal to the raw username means the cache found nothing
                            // better, so the database is tried; a parsed phone form differs from
                            // the raw name and is kept as is.
                            if (memberName == username) {
                                val dbManager = DatabaseManager.getInstance(context)
                                memberName = UserNameHelper.getDisplayNameDb(username, dbManager)
                            }
                            builder.append(memberName)
                        }
                    } else {
                        // No cached Oii user at all: the same contact-then-database fallback as
                        // the branch above.
                        var memberName = UserNameHelper.getDisplayName(phoneUtil, username)
                        if (memberName == username) {
                            val dbManager = DatabaseManager.getInstance(context)
                            memberName = UserNameHelper.getDisplayNameDb(username, dbManager)
                        }
                        builder.append(memberName)
                    }
                    if (i != len - 1) {
                        builder.append(", ")
                    }
                }
                // Assigned only after the whole array is read; a JSON error partway through leaves
                // the original empty group name.
                displayName = builder.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return displayName
    }

    /**
     * Returns the cached Oii name, or "null" when there is no user or its name is empty; because
     * of the !!, a user whose oiiName is null throws here.
     */
    private fun getOiiNameFromOiiUser(oiiUser: OiiUser?): String {
        var oiiName = "null"
        if (oiiUser != null) {
            oiiName = oiiUser.oiiName!!
            Lg.d(TAG, "OiiName: $oiiName")
            if (!U.isEmpty(oiiName)) {
                return oiiName
            }
        }
        return "null"
    }

    /**
     * A non-empty ppUrlLarge that U.isValidUrl rejects is treated as a bucket path and prefixed
     * with C.DEF_BUCKET_HEAD; full URLs and missing users give "null".
     */
    private fun getProfileImageFromOiiUser(oiiUser: OiiUser?): String {
        if (oiiUser != null) {
            val profileImgUrl = oiiUser.ppUrlLarge
            if (!U.isEmpty(profileImgUrl) && !U.isValidUrl(profileImgUrl)) {
                return U.concatForUrl(C.DEF_BUCKET_HEAD, profileImgUrl)
            }
        }
        return "null"
    }

    /**
     * The temp table is checked first; the contact lookup runs only when its oiiName is null or
     * the text "null".
     */
    @JvmStatic
    fun getDisplayNameFromDb(username: String, databaseManager: DatabaseManager): String {
        val item = databaseManager.getOiiUserTemp(username)
        // if temp dose not hase the oii name the contact name shows only...
        var oiiName = item?.oiiName
        var oiiUserContactName =username
        if (oiiName == null || oiiName == "null") {
            val oiiUser = databaseManager.getOiiUser(username)
            // Goes from the Oii user's id to the phone contact; a missing contact or a null
            // display name leaves the username.
            if (oiiUser != null) oiiUserContactName = databaseManager.getPhoneContact(oiiUser.id)?.displayName ?: username
        }
        return oiiUserContactName
    }

    //muteThread
    fun muteThread(context: Context, threadId: String, callbacks: GenericCallbacks) {
        // "muted" is written to the cache only after the server confirms, so a failed call leaves
        // local state unchanged; the caller's onSuccess gets no arguments.
        ThreadApis.muteThread(context, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any?) {
                CacheManager.updateThreadDetailsCache(context, threadId, "muted", true)
                callbacks.onSuccess()
            }

            // Errors are logged and forwarded unchanged, with the cache left as it was.
            override fun onError(error: String?) {
                Lg.d(TAG, error.toString())
                callbacks.onError(error)
            }
        })
    }

    //unmuteThread
    fun unmuteThread(context: Context, threadId: String, callbacks: GenericCallbacks) {
        // Same as muteThread, but success sets "muted" back to false.
        ThreadApis.unmuteThread(context, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any?) {
                CacheManager.updateThreadDetailsCache(context, threadId, "muted", false)
                callbacks.onSuccess()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, error.toString())
                callbacks.onError(error)
            }
        })
    }

    fun blockNumbers(context: Context, threadId: String,myUserName:String ,blockNumber:String,
                     callbacks: GenericCallbacks) {
        // The single number is wrapped in a list; success clears the thread's "canPostMessage"
        // flag in the cache.
        ThreadApis.blockNumbers(context,myUserName,
            arrayListOf(blockNumber),object: GenericCallbacks{
                override fun onSuccess(vararg args: Any?) {
                    CacheManager.updateThreadDetailsCache(context, threadId, "canPostMessage", false)
                    callbacks.onSuccess()
                }

                override fun onError(error: String?) {
                    Lg.d(TAG, error.toString())
                    callbacks.onError(error)
                }
            })
    }

    //unBlockNumber
    fun unBlockNumber(context: Context, threadId: String,myUserName:String ,unblockNumber:String,
                      callbacks: GenericCallbacks) {
        // Unlike blockNumbers, the number is passed as a plain string; success sets
        // "canPostMessage" back to true.
        ThreadApis.unBlockNumbers(context,myUserName,
            unblockNumber,object: GenericCallbacks{
                override fun onSuccess(vararg args: Any?) {
                    CacheManager.updateThreadDetailsCache(context, threadId, "canPostMessage", true)
                    callbacks.onSuccess()
                }

                override fun onError(error: String?) {
                    Lg.d(TAG, error.toString())
                    callbacks.onError(error)
                }
            })
    }
}
