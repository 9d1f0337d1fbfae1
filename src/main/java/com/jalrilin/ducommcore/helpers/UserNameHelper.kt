package com.jalrilin.ducommcore.helpers

import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.utils.U

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import org.json.JSONArray
import org.json.JSONException

object UserNameHelper {
    val TAG = UserNameHelper::class.java.simpleName


    @JvmStatic
    fun getDisplayName( userName: String?): String {
        // A null userName is looked up as "" and returned as "".
        val userCache = CacheManager.getUserFromUserCache(userName ?: "")
        userCache?.apply {
            for (item in users) {
                // Only an exact userName match counts. The first match with an empty oiiName ends
                // the search and falls through to the contact name.
                if (item?.userName != userName) continue
                val displayName = item?.oiiName ?: ""
                if (U.notEmpty(displayName))
                    return displayName
                break //if it goes here it means the displayName is empty so the name of the user will be displayed..
            }
            var contactName = contact.displayName
            if (U.notEmpty(contactName)) return contactName
            else {
                return userName?: ""
            }
        } ?: return userName?: ""
        return userName ?: ""
    }

    @Deprecated (message =" Some time it Can't Return UserDisplay Name From Server")
    @JvmStatic
    fun getDisplayName(phoneNumberUtil: PhoneNumberUtil, userName: String?): String {
        val parsedUserName = U.parsePhoneNumberForOii(phoneNumberUtil,
            userName ?: "")
        // The cache is keyed by the parsed phone form, and the entries are matched against the
        // parsed form too. With no cache entry the parsed form is returned, not the raw name.
        val userCache = CacheManager.getUserFromUserCache(parsedUserName)
        userCache?.apply {
            for (item in users) {
                if (item?.userName != parsedUserName) continue
                val displayName = item?.oiiName ?: ""
                if (U.notEmpty(displayName))
                    return displayName
                break //if it goes here it means the displayName is empty so the name of the user will be displayed..
            }
            var contactName = contact.displayName
            if (U.notEmpty(contactName)) return contactName
            else {
                return userName?: ""
            }
        } ?: return parsedUserName
        return parsedUserName
    }

    @JvmStatic
fun getDisplayNameDb(username: String, databaseManager: DatabaseManager):String{
    val item = databaseManager.getOiiUserTemp(username)
    // if temp dose not hase the oii name the contact name shows only...
    val name = item?.oiiName
    var displayName = username
    // Both a missing temp entry and the string "null" count as no oiiName. A contact with an empty
    // display name falls back to the username.
    if (name == null || name == "null") {
        val oiiUser = databaseManager.getOiiUser(username)
        if (oiiUser != null) {
            val phoneContact = databaseManager.getPhoneContact(oiiUser.id)
            displayName =
                if (phoneContact != null && !U.isEmpty(phoneContact.displayName)) phoneContact.displayName else displayName
        }
    } else if (U.notEmpty(name)) {
        displayName = name
    }
    return displayName
}

    // concat user oiiName To make group Name

    @JvmStatic
    fun makeGroupNameUserCache(jaUsers: String): String{
        val builder = StringBuilder()
        try {
            val jaUser = JSONArray(jaUsers)
            val len = jaUser.length()
            for (i in 0 until len) {
                val userName = jaUser[i].toString()
                val oiiUser= CacheManager.getOiiUser(userName)
                if (oiiUser != null) {
                    if (U.notEmpty(oiiUser.oiiName))
                        builder.append(oiiUser.oiiName)
                    else builder.append(getDisplayName(userName))
                } else builder.append(getDisplayName(userName))
                // The separator goes between entries only, so a one-member array yields a single
                // name with no comma.
                if (i != len - 1) builder.append(", ")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return builder.toString()
    }

    @JvmStatic
    fun makeGroupNameUserDb(jaUsers: String, databaseManager: DatabaseManager): String{
        val builder = StringBuilder()
        try {
            val jUsers = JSONArray(jaUsers)
            val len = jUsers.length()
            for (i in 0 until len) {
                var userName = jUsers[i].toString()
                // The cached oiiName still takes priority here. The database is read only when the
                // cache has no entry or an empty name.
                val oiiUser= CacheManager.getOiiUser(userName)
                if (oiiUser != null) {
                    if (U.notEmpty(oiiUser.oiiName))
                        builder.append(oiiUser.oiiName)
                    else builder.append(getDisplayNameDb(userName,databaseManager))
                } else builder.append(getDisplayNameDb(userName,databaseManager))
                if (i != len - 1) builder.append(", ")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return builder.toString()
    }
}
