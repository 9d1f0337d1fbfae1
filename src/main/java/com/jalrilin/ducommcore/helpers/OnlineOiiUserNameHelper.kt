package com.jalrilin.ducommcore.helpers

import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.U

/**
 * This class return user name for input SipId
 */
object OnlineOiiUserNameHelper {

    /**
     * Get user name using `userName`
     *  for given sipId
     *
     * @param userName for which sipId we want
     * @return Name for given sipId
     */
    @JvmStatic
    fun getOiiUserName(userName: String?): String? {
        var oiiName: String?
        val user: OiiUser? = CacheManager.getOiiUser(userName!!)
        // userName must be non-null; the !! above throws otherwise.
        oiiName = if (user != null) {
            val cachedName = user.oiiName
            // A null or empty cached name falls back to the display name.
            if (cachedName == null || !U.notEmpty(cachedName)) {
                UserNameHelper.getDisplayName(userName)
            } else cachedName
        } else {
            UserNameHelper.getDisplayName(userName)
        }
        // The last fallback is the raw userName.
        if (!U.notEmpty(oiiName)) {
            oiiName = userName
        }
        return oiiName
    }
}
