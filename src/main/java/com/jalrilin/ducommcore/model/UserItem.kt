/*
 * Pairs a phone contact with the OiiUser records linked to it by contactId, as Room loads them
 * through the two relations. The pair can also be built from one JSON object or passed through an
 * Android Parcel, whose constructor reads the contact and then the user list in the order
 * writeToParcel writes them.
 */
package com.jalrilin.ducommcore.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Ignore
import androidx.room.Relation
import org.json.JSONObject

data class UserItem(
    @Relation(parentColumn = "id", entityColumn = "contactId") var contact: PhoneContact
) : Parcelable {
    @Relation(parentColumn = "id", entityColumn = "contactId") var users = mutableListOf<OiiUser>()

    /** Contact id of the row the item was read from (getUsersItems). */
    var id: String? = null

    @Ignore
    constructor(contact: PhoneContact, users: MutableList<OiiUser>) : this(contact) {
        this.users = users
    }

    /**
     * Both the contact and the single user come from the same JSON object.
     */
    constructor(jo: JSONObject) : this(PhoneContact(jo), mutableListOf(OiiUser(jo)))

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<PhoneContact>(PhoneContact::class.java.classLoader)!!
    ) {
        users = parcel.createTypedArrayList(OiiUser.CREATOR)!!
    }

    fun updateNonNull(user: UserItem) {
        contact.updateNonNull(user.contact)
        // An empty incoming list keeps the current users; otherwise its contents replace them, in
        // place when the list is an ArrayList.
        if (user.users.isNotEmpty()) {
            if (users is ArrayList) {
                users.clear()
                users.addAll(user.users)
            } else {
                users = mutableListOf()
                users.addAll(user.users)
            }
        }
    }

    override fun toString(): String {
        var usrs = users.size.toString()
        users.forEach {
            usrs += it.toString() + "\n"
        }
        return "UserItem(contact=$contact, \nusers=$usrs)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(contact, flags)
        parcel.writeTypedList(users)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserItem> {
        override fun createFromParcel(parcel: Parcel): UserItem = UserItem(parcel)

        override fun newArray(size: Int): Array<UserItem?> = arrayOfNulls(size)
    }
}
