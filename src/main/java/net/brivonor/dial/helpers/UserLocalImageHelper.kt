package net.brivonor.dial.helpers

import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.utils.U

import kotlin.jvm.JvmStatic

/**
 * SingleTon Helper class to Manage help in getting profile image for user
 */
object UserLocalImageHelper {
    /**
     * Looks up the user's contact image data in the user cache.
     *
     * @param userName
     * @return the image data, "" if there is none, or the user name if the user is not cached
     */
    @JvmStatic
    fun getLocalImage(userName: String?): String {
        // A null userName is looked up as "".
        val user = CacheManager.getUserFromUserCache(userName ?: "")
        if (user != null) {
            val imageData = user.contact.imageData ?: ""
            // A cached user with no image data yields "".
            return if (!U.notEmpty(imageData)) "" else imageData
        }
        // An uncached user yields its own name, which ThreadHelper's thumbnail methods treat as
        // having no image.
        return userName ?: ""
    }
}
