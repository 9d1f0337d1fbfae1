package net.brivonor.dial.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.text.TextUtils
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.contacts.ContactImageUtil
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.ImageCache
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskEx
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskThreadPool

import org.json.JSONArray
import org.json.JSONException

/**
 * Shared across every caller: the default drawable and the thread pool live as long as the
 * process, not as long as one screen.
 */
public object UserPicHelper {
    private val TAG = UserPicHelper.javaClass.simpleName

    private val mAsyncTaskThreadPool = AsyncTaskThreadPool(1, 100, 10)
    private var noPPDrawable: Drawable? = null
    /**
     * Loads a profile picture into the given ImageView
     *
     * @param ivProPic where the picture is set
     * @param localImageUpdateTask a running task for the local contact thumbnail; the local thumbnail is only loaded while this task is present and not cancelled
     * @param userName     user name of the current user, skipped when picking the other user from jaUserNamesStr
     * @param threadType   "group" shows the group picture
     * @param primaryPicUrl used directly when it is a valid url
     * @param jaUserNamesStr JSON array of user names of the thread
     */
    @JvmStatic
    public fun configUserPicture(context: Context, ivProPic:ImageView, localImageUpdateTask: AsyncTaskEx<Void?, Void?, Bitmap?>?, userName: String, threadType:String, primaryPicUrl:String?, jaUserNamesStr:String?) {
        // A valid primary url wins over the group type and the user lookup. A group thread with
        // its own url still shows that url.
        if (U.isValidUrl(primaryPicUrl)){
            setProfilePicture(context, ivProPic, primaryPicUrl)
            return
        }
        if ("group" == threadType){
            ivProPic.setImageResource(R.drawable.group)
            return
        }
        // Stays empty when the array is null, cannot be parsed, is empty or holds only userName.
        // The default drawable is then shown.
        var oiiUsername = ""

        // load username
        if (jaUserNamesStr != null){
            try {
                val ja = JSONArray(jaUserNamesStr)
                ja.length().apply {
                    for (i in 0 until this) {
                        try {
                            val jv = ja.getString(i)
                            // Takes the first name that is not the current user. An entry that
                            // fails getString is skipped and the loop goes on.
                            if (userName == jv) continue
                            else {
                                oiiUsername = jv
                                break
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // get picture by username. user cached data
        var loadedDataFromUrl = false
        if (U.notEmpty(oiiUsername)){
            val oiiUser = CacheManager.getUserFromUserCache(oiiUsername)
            if (oiiUser != null) {
                for (ou in oiiUser.users) {
                    // find by username of selected repMan and load pp url
                    if (ou != null && oiiUsername == ou.userName) {
                        // False when none of the medium, small or large keys gives a valid url.
                        // The local contact image is then tried.
                        loadedDataFromUrl = loadUserPicFromUrl(context, ivProPic, ou)
                        break
                    }
                }

                // switch to local file load if no inUsersData has pp urls
                if (!loadedDataFromUrl && U.notEmpty(oiiUser.contact.imageData) && localImageUpdateTask != null && !localImageUpdateTask.isCancelled){
                    // delegate the responsibility to local image loader without checking
                    val contactIdAndPhotoId = oiiUser.contact.imageData?:""
                    Lg.d(TAG, "$contactIdAndPhotoId")
                    loadLocalContactImage(context, contactIdAndPhotoId, localImageUpdateTask, ivProPic)
                    // Set so the default drawable below does not replace what the local loader
                    // shows.
                    loadedDataFromUrl = true
                }
            }
        }
        // Loaded once from the first caller's context and reused for every later call.
        if (noPPDrawable == null){
            noPPDrawable = ContextCompat.getDrawable(context, R.drawable.user)
        }
        if (!loadedDataFromUrl) {
            ivProPic.setImageDrawable(noPPDrawable)
        }

    }

    //loads picture from obtained url
    @JvmStatic
    private fun loadUserPicFromUrl(context: Context, ivProPic:ImageView, ou: OiiUser):Boolean{
        // got oiiUser, load pp
        // try medium first
        val ppUrlMedium1 = parsePicUrl(ou.ppUrlMedium)
        // Medium, then small, then large. The first one that gives a valid url is used.
        if (U.isValidUrl(ppUrlMedium1)) {
            setProfilePicture(context, ivProPic, ppUrlMedium1)
        }else {
            // else try small
            val ppUrlSmall = parsePicUrl(ou.ppUrlSmall)
            if (U.isValidUrl(ppUrlSmall)) {
                setProfilePicture(context, ivProPic, ppUrlSmall)
            }else {
                // else try large
                val ppUrlLarge1 = parsePicUrl(ou.ppUrlLarge)
                if (U.isValidUrl(ppUrlLarge1)) {
                    setProfilePicture(context, ivProPic, ppUrlLarge1)
                }else{
                    return false
                }
            }
        }
        return true
    }

    // keys that are not urls yet are prefixed with the default bucket head
    private fun parsePicUrl(key: String?): String? {
        // Example: key "a.jpg" becomes U.concatForUrl(C.DEF_BUCKET_HEAD, "a.jpg"). Null, empty and
        // already-valid urls are returned unchanged.
        return if (U.notEmpty(key) && !U.isValidUrl(key)) {
            U.concatForUrl(C.DEF_BUCKET_HEAD, key)
        } else key
    }

    // loads contact thumbnail from local contact image data
    private fun loadLocalContactImage(context: Context, imageData: String, localImageUpdateTask: AsyncTaskEx<Void?, Void?, Bitmap?>?, ivProPic: ImageView){

        val thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail)

        val validData = !TextUtils.isEmpty(imageData)

        // Nothing runs when the task is null or already cancelled. Otherwise the passed task is
        // cancelled before the new load starts.
        localImageUpdateTask?.takeIf { !localImageUpdateTask.isCancelled }?.run {
            localImageUpdateTask.cancel(true)

            // try get photo form existing bitmap from cache
            val photo = if (validData) {ImageCache.getBitmapFromMemCache(imageData)} else {null}

            if (photo != null) {
                // photo found in cache
                ivProPic.setImageBitmap(photo)
            } else {
                // set drawable before loading and creating thumbnail
                if (noPPDrawable == null) {
                    noPPDrawable = ContextCompat.getDrawable(context, R.drawable.user)
                }
                // The placeholder stays visible while the background thumbnail is built.
                ivProPic.setImageDrawable(noPPDrawable)
                if (validData) {
                    object: AsyncTaskEx<Void?, Void?, Bitmap?>() {
                        override fun doInBackground(vararg p0: Void?): Bitmap? {
                            // Skips the contact query if the task was cancelled before it started.
                            if (isCancelled) return null

                            // Crops to a square of thumbnailSize by thumbnailSize. Null when the
                            // contact has no photo.
                            return ContactImageUtil.loadContactPhotoThumbnail(context, imageData, thumbnailSize)
                                    ?.let { pic ->ThumbnailUtils.extractThumbnail(pic, thumbnailSize, thumbnailSize) }
                        }

                        override fun onPostExecute(pic: Bitmap?) {
                            super.onPostExecute(pic)


                            // set pic to imageview and bitmap to memory cache
                            pic?.let {
                                // Stored under the same key used for the lookup, so the next call
                                // for this contact is served from the cache.
                                ImageCache.addBitmapToCache(imageData, it)
                                ivProPic.setImageBitmap(it)
                            }
                        }
                    }.also { mAsyncTaskThreadPool.executeAsyncTask(it) }
                }
            }
        }

    }

    private fun setProfilePicture(context: Context, ivProPic:ImageView, userPPUrl:String?){
        // A null or invalid url does nothing and leaves the ImageView as it was.
        if (U.isValidUrl(userPPUrl)) {
            // The user drawable covers the placeholder, a failed load and a null model.
            Glide.with(context).load(userPPUrl).apply(
                    RequestOptions
                            .circleCropTransform().placeholder(R.drawable.user)
                            .error(R.drawable.user)
                            .fallback(R.drawable.user)
            )
            .into(ivProPic)
        }
    }

    @JvmStatic
    public fun getUserProfileFileId(username:String?):String{
        // Returns ppUrlLarge for a cached user who has one. Returns the literal "null" for a
        // cached user without one. Returns username when the user is not cached, and "" when
        // username is null.
        return CacheManager.getOiiUser(username?:"")?.run {
            ppUrlLarge?.takeIf { U.notEmpty(it) } ?: "null"
        }?:username?:""
    }
}
