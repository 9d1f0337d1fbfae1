/*
 * Room entity for a phone contact, stored in phone_contacts and passed between Android components
 * as a Parcelable. Instances are built from JSON, from a Parcel or by Room, and updateNonNull
 * merges a newer copy into an existing one field by field.
 */
package com.jalrilin.ducommcore.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.jalrilin.ducommcore.utils.U

import org.json.JSONObject

@Entity(tableName = "phone_contacts")
data class PhoneContact(
    @PrimaryKey @ColumnInfo(name = "contactId") var id: String,
    @ColumnInfo(name = "name") var displayName: String,
    @ColumnInfo(name = "pp_small") var imageData: String?
) : Parcelable {

    /**
     * Declared outside the primary constructor, so this and oiiName are left out of the data-class
     * equals, copy and toString, and the Parcel format does not carry them.
     */
    @ColumnInfo(name = "pp_large") var ppLarge: String? = null
    @ColumnInfo(name = "oii_name") var oiiName: String? = null

    /**
     * Reads in the same order writeToParcel writes; a missing id or name becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString()
    )

    constructor(jo: JSONObject) : this(
        U.getStringJ(jo, "id"),
        U.getStringJ(jo, "name"),
        U.getStringJ(jo, "image")
    )

    /**
     * Overwrites each field only where U.notEmpty accepts the value from contact; the other fields
     * keep their current values.
     */
    fun updateNonNull(contact: PhoneContact) {
        if (U.notEmpty(contact.id)) id = contact.id
        if (U.notEmpty(contact.displayName)) displayName = contact.displayName
        if (U.notEmpty(contact.imageData)) imageData = contact.imageData
    }

    override fun toString(): String {
        return "PhoneContact {id=$id, displayName=$displayName, \nimageData=$imageData}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(displayName)
        parcel.writeString(imageData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhoneContact> {
        override fun createFromParcel(parcel: Parcel): PhoneContact {
            return PhoneContact(parcel)
        }

        override fun newArray(size: Int): Array<PhoneContact?> {
            return arrayOfNulls(size)
        }
    }
}
