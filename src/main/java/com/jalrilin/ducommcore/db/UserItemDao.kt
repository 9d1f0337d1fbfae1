/*
 * Room data-access interface over the phone_contacts and oii_users tables; Room generates the
 * implementation. Reads return nullable lists or rows. getUsersItems merges both tables into one
 * sorted list of UserItem. Writes come as insert/update pairs, plus single-column updates keyed by
 * username and whole-table deletes. No method is suspend or returns an observable type, so every
 * call blocks its caller's thread.
 */
package com.jalrilin.ducommcore.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.model.PhoneContact
import com.jalrilin.ducommcore.model.UserItem

@Dao
interface UserItemDao {

    @Query("SELECT * FROM phone_contacts ORDER BY name")
    fun getPhoneContacts(): List<PhoneContact?>?

    @Query("SELECT * FROM phone_contacts WHERE contactId = :contactId LIMIT 1")
    fun getPhoneContact(contactId: String?): PhoneContact?

    @Query("SELECT * FROM oii_users WHERE contactId = :contactId ORDER BY oii_name")
    fun getOiiUsers(contactId: String?): List<OiiUser?>?

    @Query("SELECT * FROM oii_users")
    fun getOiiUsers(): List<OiiUser?>?

    @Query("SELECT * FROM oii_users WHERE username = :username LIMIT 1")
    fun getOiiUser(username: String?): OiiUser?

    @Transaction
    @Query("SELECT 1 as type, contactId AS id, 0 AS oii_user, name, pp_large, pp_small, " +
            "'' as oii_name " +
            "FROM phone_contacts " +
            "WHERE contactId NOT IN (SELECT contactId FROM oii_users) " +
            "UNION " +
            "SELECT 2 AS type, contactId AS id, 1 AS oii_user, name, pp_large, pp_small, oii_name " +
            "FROM oii_users " +
            "ORDER BY name COLLATE NOCASE")
    /**
     * A phone contact appears as a type 1 row, with oii_user 0 and an empty oii_name, only if its
     * contactId is not found in oii_users. Every oii_users row appears as type 2 with oii_user 1.
     * So a contact present in both tables shows once, as type 2. UNION also drops exact duplicate
     * rows, and the whole result is sorted by name, ignoring case.
     */
    fun getUsersItems(): List<UserItem?>?

    @Transaction
    @Query("SELECT * FROM oii_users WHERE sentToServer = :isSentToServer")
    fun getDirtyUserItems(isSentToServer: String?): List<UserItem?>?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateOiiUsers(userList: List<OiiUser?>?)

    /**
     * Rows whose key already exists are skipped without error, so existing data is never
     * overwritten here; changing such rows needs the matching update method.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOiiUsers(userList: List<OiiUser?>?)

    /**
     * Matches the row by primary key; a user with no stored row changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateOiiUser(user: OiiUser?)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOiiUser(user: OiiUser?)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updatePhoneContacts(contactList: List<PhoneContact?>?)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertPhoneContacts(contactList: List<PhoneContact?>?)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updatePhoneContact(contact: PhoneContact?)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertPhoneContact(contact: PhoneContact?)

    @Query("UPDATE oii_users SET sentToServer = :sentToServer WHERE username = :username")
    fun updateSentUser(username: String?, sentToServer: String?)

    @Query("UPDATE phone_contacts SET oii_name = 'NULL' WHERE contactId = :username")
    fun updateRegisteredUser(username: String?)

    /** Marks the phone-book number that belongs to a registered app user. */
    @Query("UPDATE oii_users SET user_name = :username WHERE username = :username")
    fun markRegisteredUser(username: String?)

    @Query("UPDATE oii_users SET oii_name = :oii_name, pp_large = :pp_large, pp_small = :pp_small WHERE username = :username")
    fun updateOiiUser(
        username: String?,
        oii_name: String?,
        pp_large: String?,
        pp_small: String?
    )


    /**
     * Clears the table, but oii_users rows that point to the removed contacts are kept.
     */
    @Query("DELETE FROM phone_contacts")
    fun deleteAllPhoneContacts()

    @Query("DELETE FROM oii_users")
    fun deleteAllOiiUsers()

    /**
     * COUNT(id) counts only rows whose id is not null.
     */
    @Query("SELECT COUNT(id) FROM `oii_users`")
    fun getTotalOiiUsers(): Long
}
