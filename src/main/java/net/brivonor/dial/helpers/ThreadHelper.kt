/*
 * Resolves the names and images shown for message threads and users, loads round thumbnails with
 * Glide, and wraps the thread mute and block server calls. Name lookup falls through layers: an
 * explicit thread name, then the cached OiiUser's oiiName, then UserNameHelper's phone-based
 * display name, then the database. Image lookup tries the thread image, then the cached user's
 * large profile URL, then the user's local contact image, and joins any relative path onto the
 * default bucket head. Several helpers return the literal string "null" rather than a Kotlin null
 * to mean nothing was found. The mute and block wrappers update the thread details cache only
 * after the API reports success, then pass the result on to the caller's callbacks.
 */
package net.brivonor.dial.helpers

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import net.brivonor.dial.App
import net.brivonor.dial.R
import net.brivonor.dial.adapter.MessageThreadAdapter

import org.json.JSONArray
import org.json.JSONException

object ThreadHelper {
    private val TAG: String = ThreadHelper::class.java.simpleName

    /**
     * Looks for opponent number in the 'users' JSONArray String
     */
    @JvmStatic
    fun getOpponentNameFromUserStr(myUserName: String, userStr: String): String {
        // "null" is the not-found marker. The loop keeps the last entry that differs from
        // myUserName, so ["me","a","b"] yields "b".
        var opponentUserName = "null"
        try {
            val ja = JSONArray(userStr)
            val len = ja.length()
            for (i in 0 until len) {
                var temp = ja.get(i).toString()
                if (temp != myUserName) {
                    opponentUserName = temp
                }
            }
        } catch (e: JSONException) {
            // A malformed userStr is only logged, and the method then returns myUserName.
            e.printStackTrace()
        }


        // If every entry equals myUserName, the thread is with oneself, so the caller's own name
        // is returned.
        if (opponentUserName != "null") {
            return opponentUserName
        }
        return myUserName
    }

    @JvmStatic
    fun getUserDisplayName(username: String, phoneUtil: PhoneNumberUtil): String {
        // The resolved name is compared with the raw username. When lookup found nothing better,
        // the current user is shown as "You" and anyone else by their username.
        val context = App.getContext()
        val myUserName = P.getUserName(context)
        var temp = "" + ThreadHelper.getRealThreadName(username, "null", phoneUtil)
        if (temp == username) {
            if (username == myUserName) {
                return "You"
            } else {
                return username
            }
        }
        return temp
    }

    @JvmStatic
    fun getRealThreadName(
        threadOpponentUsername: String,
        threadName: String,
        phoneUtil: PhoneNumberUtil
    ): String {
        // Lookups run only when no thread name was given. A given name is returned unchanged.
        var realName = threadName
        if (U.isEmpty(realName)) {
            // Use the cache first.
            val user = CacheManager.getOiiUser(threadOpponentUsername)
            realName = ThreadHelper.getOiiNameFromOiiUser(user)
            if (U.isEmpty(realName)) {
                realName = UserNameHelper.getDisplayName(phoneUtil, threadOpponentUsername)
                //If both the above cases fail, use the name saved in db
                if (U.isEmpty(realName) || threadOpponentUsername == realName) {
                    val databaseManager = DatabaseManager.getInstance(App.getContext())
                    realName =
                        UserNameHelper.getDisplayNameDb(threadOpponentUsername, databaseManager)
                }
            }
        }

        return realName
    }

    @JvmStatic
    fun getRealThreadImage(username: String, threadImage: String?): String? {
        Lg.d(TAG, "OneToOne ThreadImage: $threadImage")
        // local marks an image that came from the user's contact data, so it is never joined onto
        // the bucket head below.
        var realImage = threadImage
        var local = false
        if (U.isEmpty(threadImage)) {
            // Use the cache first.
            val user = CacheManager.getOiiUser(username)
            // getProfileImageFromOiiUser already turns relative paths into full URLs, or it
            // returns "null".
            realImage = ThreadHelper.getProfileImageFromOiiUser(user)
            if (U.isEmpty(realImage)) {
                if (U.isEmpty(threadImage)) {
                    // getLocalImage returns the contact image data, "" if there is none, or the
                    // username itself when the user is not in the user cache.
                    realImage = UserLocalImageHelper.getLocalImage(username)
                }
                if (U.isEmpty(realImage)) {
                    // No local image either, so the empty thread image stands.
                    realImage = threadImage
                } else {
                    // This is also reached for an uncached user, whose username becomes the image;
                    // showOneToOneThumbnail treats that as no image.
                    local = true
                }
            }
        }
        // Check If url already has ProfileUrl Or not
        if (U.notEmpty(realImage) && !U.isValidUrl(realImage) && !local) {
            // A non-empty relative value, such as a bare file path, is joined onto
            // C.DEF_BUCKET_HEAD with U.concatForUrl.
            realImage = U.concatForUrl(C.DEF_BUCKET_HEAD, realImage!!)
            Lg.d(TAG, "OneToOne ThreadImage after modify: " + realImage);
        } else {
            Lg.d(TAG, "OneToOne ThreadImage after modify1: " + realImage);
        }

        return realImage
    }

    /**
     * If the group name is empty then use the participants' oiiNames or display names,
     * separated by commas.
     */
    @JvmStatic
    fun getRealGroupName(groupThreadName: String, userStr: String, phoneUtil: PhoneNumberUtil): String {
        // The parameter is shadowed by a var so it can be replaced by the built name.
        var groupThreadName = groupThreadName
        if (U.isEmpty(groupThreadName)) {
            try {
                val sb = StringBuilder()
                val users = JSONArray(userStr)
                val len = users.length()
                for (i in 0 until len) {
                    val temp = users.get(i).toString()
                    // Each participant, the current user included, gets its cached oiiName if
                    // present, or else its phone-based display name.
                    val oiiUser = CacheManager.getOiiUser(temp)
                    if (oiiUser != null) {
                        if (!U.isEmpty(oiiUser.oiiName)) {
                            sb.append(oiiUser.oiiName)
                        } else {
                            sb.append(UserNameHelper.getDisplayName(phoneUtil, temp))
                        }
                    } else {
                        sb.append(UserNameHelper.getDisplayName(phoneUtil, temp))
                    }
                    // Separators go only between entries, so three users give "A, B, C".
                    if (i != len - 1) {
                        sb.append(", ")
                    }
                }
                // If parsing fails, this assignment is skipped and the empty name is returned.
                groupThreadName = sb.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return groupThreadName
    }

    @JvmStatic
    fun getGroupUserUserNames(jaUserStr: String): String {
        // Gives the raw usernames joined by ", ", or "" for empty or malformed input.
        val sb = StringBuilder()
        if (!U.isEmpty(jaUserStr)) {
            try {
                val users = JSONArray(jaUserStr)
                val len = users.length()
                for (i in 0 until len) {
                    val temp = users.get(i).toString()
                    sb.append(temp)
                    if (i != len - 1) {
                        sb.append(", ")
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return sb.toString()
    }

    /**
     * Returns the thread name, or the default group name if it is empty.
     */
    @JvmStatic
    fun getGroupThreadName(threadName: String): String {
        // Default shown for a group whose name is empty.
        var t = "Dial Group"
        if (!U.isEmpty(threadName)) {
            t = threadName
        }
        return t
    }

    /**
     * Return the oiiName of a user, or "null" if there is none
     */
    private fun getOiiNameFromOiiUser(oiiUser: OiiUser?): String {
        var name = "null"
        if (oiiUser != null) {
            name = oiiUser.oiiName!!
            Lg.d(TAG, "OiiName: $name")
            if (!U.isEmpty(name)) {
                return name
            }
        }
        return name
    }

    /**
     * Return the current user profile URL, or "null" if there is none
     */
    private fun getProfileImageFromOiiUser(oiiUser: OiiUser?): String {
        if (oiiUser != null) {
            // ppUrlLarge may be a full URL or a relative path. A relative one is joined onto the
            // bucket head so callers always get a full URL.
            var tempUrl = oiiUser.ppUrlLarge
            if (!U.isEmpty(tempUrl)) {
                if (!U.isValidUrl(tempUrl)) {
                    tempUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, tempUrl)
                }
                return tempUrl!!
            }
        }
        // Also returned for a null user or an empty image, so callers must treat "null" as
        // missing.
        return "null"
    }

    /**
     * load thread profile image
     *
     * @param context              context
     * @param threadOpponentUsername  threadOpponentUsername
     * @param threadImage          thread image url
     * @param holder               view holder
     */
    @JvmStatic
    fun showOneToOneThumbnail(context: Context, threadOpponentUsername: String, threadImage: String,
                              holder: MessageThreadAdapter.MsgThreadViewHolder) {
        Lg.d(TAG, "OneToOne ThreadImage show: " + threadImage);

        // An image equal to the opponent's username comes from getRealThreadImage for an uncached
        // user, so it falls back to the default user drawable.
        if (U.isEmpty(threadImage) || threadImage == threadOpponentUsername) {
            Glide.with(context).load(R.drawable.user)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user)
                    .placeholder(R.drawable.user)).into(holder.threadThumbnail);
        } else {
            // The user drawable is both the placeholder while loading and the error image, so a
            // failed URL still shows a round default.
            Glide.with(context).load(threadImage)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user)
                            .placeholder(R.drawable.user)).into(holder.threadThumbnail);
        }
    }

    @JvmStatic
    fun showAudioCallThumbnail(context: Context, threadOpponentUsername: String, threadImage: String,
                              holder: ImageView) {
        Lg.d(TAG, "OneToOne ThreadImage show: $threadImage");

        // Same rule as showOneToOneThumbnail, but it draws into a plain ImageView for call
        // screens.
        if (U.isEmpty(threadImage) || threadImage == threadOpponentUsername) {
            Glide.with(context).load(R.drawable.user)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user)
                            .placeholder(R.drawable.user)).into(holder);
        } else {
            Glide.with(context).load(threadImage)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user)
                            .placeholder(R.drawable.user)).into(holder);
        }
    }

    /**
     * load thread profile image
     *
     * @param context              context
     * @param threadImage          thread image url
     * @param holder               view holder
     */
    @JvmStatic
    fun showGroupThumbnail(context: Context, threadImage: String,
                           holder: MessageThreadAdapter.MsgThreadViewHolder) {
        Lg.d(TAG, "Group ThreadImage show: " + threadImage);

        // Groups use the group drawable both as the fallback and while loading.
        if (!U.isEmpty(threadImage)) {
            Glide.with(context).load(threadImage)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.group)
                    .placeholder(R.drawable.group)).into(holder.threadThumbnail);
        } else {
            Glide.with(context).load(R.drawable.group)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.group)
                            .placeholder(R.drawable.group)).into(holder.threadThumbnail);
        }
    }

    /**
     * This tries to return the display name of user from our database, falling back to the
     * username.
     */
    @JvmStatic
    fun getDisplayNameFromDb(username: String, databaseManager: DatabaseManager): String {
        // The username is the final fallback when neither table gives a name.
        var displayName = username
        val oiiUserTemp = databaseManager.getOiiUserTemp(username)
        var oiiName: String? = null
        if (oiiUserTemp != null) {
            oiiName = oiiUserTemp.oiiName
        }
        // A missing temp name, whether null or the literal "null", falls back to the stored
        // OiiUser's linked phone contact name.
        if (oiiName == null || oiiName == "null") {
            val oiiUser = databaseManager.getOiiUser(username)
            if (oiiUser != null) {
                // The phone contact is looked up by the OiiUser's id, not by the username.
                val phoneContact = databaseManager.getPhoneContact(oiiUser.id)
                displayName = phoneContact.displayName
            }
        } else if (U.notEmpty(oiiName)) {
            displayName = oiiName
        }

        return displayName
    }

    fun muteThread(context: Context, threadId: String, callbacks: GenericCallbacks) {
        // The "muted" flag in the thread details cache changes only after the server confirms, so
        // a failure leaves the cache as it was.
        ThreadApis.muteThread(context, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg data: Any?) {
                CacheManager.updateThreadDetailsCache(context, threadId,
                    "muted", true)
                // Any data the API passes to onSuccess is dropped, and the caller is notified with
                // no arguments.
                callbacks.onSuccess()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, "$error")
                // The error is logged and passed on unchanged, with no cache update.
                callbacks.onError(error)
            }

        })
    }

    fun unmuteThread(context: Context, threadId: String, callbacks: GenericCallbacks) {
        // Mirrors muteThread, setting "muted" to false only on success.
        ThreadApis.unmuteThread(context, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg data: Any?) {
                CacheManager.updateThreadDetailsCache(context, threadId,
                    "muted", false)
                callbacks.onSuccess()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, "$error")
                callbacks.onError(error)
            }

        })
    }

    fun blockNumbers(context: Context, threadId: String, myUserName: String, blockNumber: String,
                     callbacks: GenericCallbacks) {
        // The API takes a list, so the single number is wrapped in one.
        val numbers = ArrayList<String>()
        numbers.add(blockNumber)
        ThreadApis.blockNumbers(context, myUserName, numbers, object : GenericCallbacks {
            override fun onSuccess(vararg data: Any?) {
                // Blocking is recorded against the thread by clearing "canPostMessage", which is
                // keyed by threadId even though the API call uses only the numbers.
                CacheManager.updateThreadDetailsCache(context, threadId,
                    "canPostMessage", false)
                callbacks.onSuccess()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, "$error")
                callbacks.onError(error)
            }

        })
    }

    fun unBlockNumber(context: Context, threadId: String, myUserName: String,
                      unblockNumber: String, callbacks: GenericCallbacks) {
        // Unlike blockNumbers, the single number is passed directly. On success "canPostMessage"
        // is set back to true.
        ThreadApis.unBlockNumbers(context, myUserName, unblockNumber, object : GenericCallbacks {
            override fun onSuccess(vararg data: Any?) {
                CacheManager.updateThreadDetailsCache(context, threadId,
                    "canPostMessage", true)
                callbacks.onSuccess()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, "$error")
                callbacks.onError(error)
            }

        })
    }
}
