/*
 * OiiUser is one user record that is stored by Room in the oii_users table, with a unique index on
 * the username column, and is passed between components as a Parcelable. Instances come from
 * server JSON, from a bare phone/id contact, or from a name-and-pictures set, and each of these
 * leaves onlineStatus at OFFLINE. The parcel round trip uses writeToParcel and the Parcel
 * constructor, which must read fields in the same order they were written. It does not carry
 * sentToServer, contactName or rowId, so a restored user gets "contact_sent_ignore" and their
 * defaults.
 */
package com.jalrilin.ducommcore.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.U
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Desc: Model class for all users - contacts, friends from Oii network etc.
 */
@Entity(tableName = "oii_users", indices = [Index(value = ["username"], unique = true)])
data class OiiUser(
    @ColumnInfo(name = "username") val phoneNumberOiiFormat: String,
    var phoneNumber: String,
    @ColumnInfo(name = "user_name") val userName: String?,
    @ColumnInfo(name = "oii_name") var oiiName: String?,
    @ColumnInfo(name = "contactId") val id: String?,
    @ColumnInfo(name = "pp_small") var ppUrlSmall: String,
    var ppUrlMedium: String,
    @ColumnInfo(name = "pp_large") var ppUrlLarge: String,
    val threadId: String,
    var lastSeen: String,
    var sentToServer: String
) : Parcelable {

    /**
     * Runtime-only state that Room neither stores nor loads. Only the twelve-argument constructor,
     * and through it the parcel, sets a value other than OFFLINE.
     */
    @Ignore var onlineStatus: OnlineStatus = OnlineStatus.OFFLINE
    @Ignore var isSelected: Boolean = false
    /**
     * Stored in the "name" column but taken by no constructor, so every new instance starts with
     * an empty string until it is assigned.
     */
    @ColumnInfo(name = "name") var contactName: String = ""

    /**
     * The value 0 lets Room generate the key on insert, while user identity is kept unique by the
     * username index.
     */
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var rowId: Int = 0


    /**
     * Takes lastOnlineAt, which becomes lastSeen, and also takes the online status. The Parcel
     * constructor delegates here.
     */
    constructor(
        phoneNumberOiiFormat: String,
        phoneNumber: String,
        userName: String?,
        oiiName: String,
        id: String,
        ppUrlSmall: String,
        ppUrlMedium: String,
        ppUrlLarge: String,
        threadId: String,
        lastOnlineAt: String,
        onlineStatus: OnlineStatus,
        sentToServer: String
    ) : this(
        phoneNumberOiiFormat,
        phoneNumber,
        userName,
        oiiName,
        id,
        ppUrlSmall,
        ppUrlMedium,
        ppUrlLarge,
        threadId,
        lastOnlineAt,
        sentToServer
    ) {
        this.onlineStatus = onlineStatus
    }

    /**
     * Hidden from Room so it does not compete with the primary constructor. Builds a phone-contact
     * entry with no names, empty pictures and no thread.
     */
    @Ignore
    constructor(
        phoneNumberOiiFormat: String,
        phoneNumber: String,
        id: String
    ) : this(
        phoneNumberOiiFormat,
        phoneNumber,
        null,
        null,
        id,
        "",
        "",
        "",
        "",
        "",
        "contact_sent_ignore"
    ) {

    }

    /**
     * userName fills phoneNumberOiiFormat, phoneNumber and userName alike. Note that ppSmall is
     * passed in the small slot although it is the fourth parameter, after ppLarge.
     */
    constructor(
        userName: String,
        oiiName: String,
        ppLarge: String,
        ppSmall: String
    ) : this(
        userName,
        userName,
        userName,
        oiiName,
        null,
        ppSmall,
        "",
        ppLarge,
        "",
        "",
        "contact_sent_ignore"
    ) {

    }

    /**
     * The JSON "username" value feeds all three identity fields, and "name" feeds oiiName.
     */
    constructor(
        jo: JSONObject
    ) : this(
        U.getStringJ(jo, "username"),
        U.getStringJ(jo, "username"),
        U.getStringJ(jo, "username"),
        U.getStringJ(jo, "name"),
        U.getStringJ(jo, "id"),
        U.getStringJ(jo, "proPicSmall"),
        U.getStringJ(jo, "proPicMedium"),
        U.getStringJ(jo, "proPicLarge"),
        U.getStringJ(jo, "threadId"),
        U.getStringJ(jo, "lastOnlineAt"),
        "contact_sent_ignore"
    ) {

    }


    /**
     * The reads mirror writeToParcel field by field. The !! throws if the status read back is
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readParcelable(OnlineStatus::class.java.classLoader)!!,
        "contact_sent_ignore"
    ) {
        // The selection flag is the last byte written, so it is read last.
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phoneNumberOiiFormat)
        parcel.writeString(phoneNumber)
        parcel.writeString(userName)
        parcel.writeString(oiiName)
        parcel.writeString(id)
        parcel.writeString(ppUrlSmall)
        parcel.writeString(ppUrlMedium)
        parcel.writeString(ppUrlLarge)
        parcel.writeString(threadId)
        parcel.writeString(lastSeen)
        // Written as the enum ordinal by OnlineStatus.writeToParcel.
        parcel.writeParcelable(onlineStatus, flags)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Explicit accessors so callers can use getIsSelected/setIsSelected by these names.
     */
    fun getIsSelected(): Boolean {
        return isSelected
    }

    fun setIsSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }

    /**
     * Takes the first non-empty picture in the order small, medium, large. For example, small ""
     * and medium "a/b.jpg" selects "a/b.jpg", which is not a valid URL, so it is joined onto
     * C.DEF_BUCKET_HEAD. A value that already is a valid URL is returned as it is.
     */
    fun getProPicUrl(): String {
        val url = if (U.notEmpty(ppUrlSmall)) {
            ppUrlSmall
        } else if (U.notEmpty(ppUrlMedium)) {
            ppUrlMedium
        } else {
            ppUrlLarge
        }

        return if (U.notEmpty(url) && !U.isValidUrl(url)) {
            U.concatForUrl(C.DEF_BUCKET_HEAD, url)
        } else url
    }


    /**
     * Parcelled by ordinal. Reordering the constants changes which status a parcel decodes to, and
     * an out-of-range index throws when it is read.
     */
    enum class OnlineStatus : Parcelable {
        // order is important
        IN_APP,
        REACHABLE,
        OFFLINE,
        BUSY,
        MUTED;

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(ordinal)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the Parcelable framework its factory.
         */
        companion object CREATOR : Parcelable.Creator<OnlineStatus> {
            override fun createFromParcel(parcel: Parcel): OnlineStatus {
                return values()[parcel.readInt()]
            }

            override fun newArray(size: Int): Array<OnlineStatus?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Leaves out contactName, rowId and sentToServer.
     */
    override fun toString(): String {
        return "OiiUser(phoneNumberOiiFormat='$phoneNumberOiiFormat', phoneNumber='$phoneNumber', userName=$userName, oiiName=$oiiName, id=$id, ppUrlSmall='$ppUrlSmall', ppUrlMedium='$ppUrlMedium', ppUrlLarge='$ppUrlLarge'," +
                " threadId='$threadId', lastSeen='$lastSeen', onlineStatus=$onlineStatus, getIsSelected=$isSelected)"
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OiiUser> = object : Parcelable.Creator<OiiUser> {
            override fun createFromParcel(parcel: Parcel): OiiUser {
                return OiiUser(parcel)
            }

            override fun newArray(size: Int): Array<OiiUser?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds one user per array element. An element that raises JSONException is logged and
         * skipped, so the list can be shorter than ja, and an empty array gives an empty list.
         */
        fun parseList(ja: JSONArray): ArrayList<OiiUser> {
            val uList = ArrayList<OiiUser>()
            val arraySize = ja.length()

            // parsing data from JSON
            for (i in 0 until arraySize) {
                try {
                    uList.add(
                        OiiUser(ja.getJSONObject(i))
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            return uList

        }

    }

}
