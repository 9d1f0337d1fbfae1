package com.jalrilin.ducommcore.apis.contacts

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentProviderOperation
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import android.provider.ContactsContract

import com.jalrilin.ducommcore.R
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.model.PhoneContact
import com.jalrilin.ducommcore.model.UserItem
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import org.greenrobot.eventbus.EventBus

class SyncAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

    private var totalContacts = 0
    private var chunkSent = 0.0
    private var totalChunk = 0
    /**
     * Maps chunk id to its state: 0 or more is the attempts made so far, -10 is sent, and -20 is
     * given up. A chunk counts as finished only once its value is negative.
     */
    private val chunkMap = HashMap<Int, Int>()
    private val MAX_TRY = 3
    private var phoneUtil: PhoneNumberUtil? = null

    init {
        Lg.i("Sync adapter created")
    }

    @Override
    override fun onPerformSync(account: Account, extras: Bundle, authority: String,
                               provider: ContentProviderClient,
                               syncResult: SyncResult) {
        Lg.i("Sync adapter called")
        Lg.d(TAG, "onPerformSync :: account = $account")
        Lg.d(TAG, "onPerformSync :: extras = $extras")
        for (key in extras.keySet()) {
            Lg.d(TAG, "onPerformSync :: extras = <$key : ${extras[key]}>")
        }
        Lg.d(TAG, "onPerformSync :: authority = $authority")
        Lg.d(TAG, "onPerformSync :: provider = $provider")
        Lg.d(TAG, "onPerformSync :: syncResult = $syncResult")
        // A new PhoneNumberUtil is created on every sync before syncContactsThread runs, because
        // that code dereferences phoneUtil with !!.
        phoneUtil = PhoneNumberUtil.createInstance(context)
        // The registered-contact fetch runs after both success and failure of the upload, so a
        // partial upload still refreshes the list.
        syncContactsThread(object : GenericCallbacks {
            @Override
            override fun onSuccess(vararg resultData: Any) {
                if (resultData[0] == "contact_sent_task_done") {
                    Lg.d(TAG, "Contact Sent All Task Done")
                    getRegisteredContacts(account)
                }
            }

            @Override
            override fun onError(errorData: String?) {
                Lg.e(TAG, "contact sent few chunck crash or failed $errorData")
                dismissProgressBar()
                getRegisteredContacts(account)
            }
        })
    }

    private fun dismissProgressBar() {
        EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.STOP_CONTACT_SYNC_PROGRESS_BAR, "STOP contact sync progressbar from contact fragment"))
    }

    private fun getRegisteredContacts(account: Account) {
        // When offline, the user cache update is still posted so listeners aren't left waiting.
        if (!U.isNetConnected(context)) {
            dismissProgressBar()
            Lg.d(TAG, "Network isn't connected")
            EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_USER_CACHE, "Ger Registered Users Error"))
        } else {
            Lg.d(TAG, "Api Call For registered users")
            ContactSyncApis.getInstance(context).get(false, object : GenericCallbacks{
                @Override
                override fun onError(errorData: String?) {
                    Lg.d(TAG, "Get Registered Contact error")
                    dismissProgressBar()
                    EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_USER_CACHE, "Ger Registered Users Error"))
                }

                @Override
                override fun onSuccess(vararg resultData: Any) {
                    val contactList = resultData[0] as List<String>
                    Lg.d(TAG, "Get Registered Contact success: length: ${contactList.size}")
                    dismissProgressBar()
                    // This flag is set only after the server list has been fetched successfully.
                    P.setIsContactSyncWithServerAtleastOnce(context, "yes")
                    ContactsDatabase(context)
                }

            })
        }
    }
    private fun updateAsRegisteredContact(myRawContactId: Long) {
        val op_call = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, myRawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        "vnd.android.cursor.item/vnd.net.link3.dial.call")
                .withValue(ContactsContract.Data.DATA1, "16502530000")
                .withValue(ContactsContract.Data.DATA2, context.getString(R.string.app_name))
                .withValue(ContactsContract.Data.DATA3, "Call ")
                .build()
    }


    /*
    * Compares the device contacts with the locally stored ones, saves the changes
    * in the app db and sends the numbers not yet sent to the server.
    * */


    private fun syncContactsThread(callBack: GenericCallbacks? = null) {

        val oldUserItemsHashMap = HashMap<String, UserItem>()
        val newOiiUserHash = HashMap<String, OiiUser>()
        val contactsToProcess = ArrayList<PhoneContact>()
        val oiiUsersToProcess = ArrayList<OiiUser>()
        val needToSendContact = HashMap<String, OiiUser>()
        Lg.d(TAG, "syncContactsThread called")
        // lets get old local
        val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)
        val oldUserItemList = databaseManager.userItems
        // Stored numbers not yet marked "contact_sent" are queued again, so a failed upload is
        // retried on the next sync. Keying by number collapses duplicates across contacts.
        for (userItem in oldUserItemList) {
            val phoneContact = userItem.contact
            val androidContactId = userItem.contact.id
            oldUserItemsHashMap[androidContactId] = userItem
            val oldOiiUserList = userItem.users
            for (oiiUser in oldOiiUserList) {
                val phoneNumber = oiiUser?.phoneNumberOiiFormat
                if (phoneNumber != null) {
                    val sentToServer = oiiUser?.sentToServer
                    if (sentToServer != "contact_sent") {
                        oiiUser.contactName = phoneContact.displayName
                        needToSendContact.put(phoneNumber, oiiUser)
                        needToSendContact[phoneNumber] = oiiUser
                    }
                    // Every stored number goes into this map, whether it was sent or not, so the
                    // device scan below can tell known numbers from new ones.
                    newOiiUserHash[phoneNumber] = oiiUser
                }
            }

        }
        Lg.d(TAG+"DB", "Size of Old Local Contact Sync: ${oldUserItemList.size}")
        // Use the cursor to access the contacts
        val cr = context.contentResolver
        val contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                null,
                ContactsQuery.SORT_ORDER)
        // If the query returns null, nothing is saved or sent and callBack is never called.
        if (contacts != null) {
            totalContacts = contacts.count
            Lg.d(TAG, "Total Contact: $totalContacts")
            // Only the progress bar is stopped here. Numbers still unsent from the db may still be
            // posted below.
            if (totalContacts == 0) {
                dismissProgressBar()

            }
            while (contacts.moveToNext()) {

                if (contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

                    val contactId = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID))
                    // These index reads rely on the column order of ContactsQuery.PROJECTION.
                    val contactRawId = contacts.getLong(0)
                    val displayName = contacts.getString(2)
                    val photoUri: String? = contacts.getString(3)
                    val phoneContact = PhoneContact(contactId, displayName, photoUri)
                    val phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId), null)
                    Lg.d(TAG, "id $contactId  rawContactId: $contactRawId display name $displayName ")
                    // check local db has same id
                    val thisContactDBUserList = ArrayList<OiiUser>()
                    if (phoneCursor != null) {
                        while (phoneCursor.moveToNext()) {
                            val phoneNumber: String = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            Lg.d(TAG, "id $contactId display name $displayName ")

                            try {
                                // A number without a country code is read as a BD number. Numbers
                                // that can't be parsed or aren't valid are skipped.
                                val parsedNumber = phoneUtil!!.parse(phoneNumber, "BD")
                                val isValidNumber = phoneUtil!!.isValidNumber(parsedNumber)
                                if (!isValidNumber)
                                    continue
                            } catch (e: Exception) {
                                continue
                            }
                            var isMatchNumber = false
                            // Any match type other than NOT_A_NUMBER or NO_MATCH counts as a
                            // duplicate of a number already taken for this contact. If parsing
                            // fails here, it is logged and the number is treated as unmatched.
                            try {
                                val oiiFormatPhone = U.parsePhoneNumberForOii(phoneUtil!!, phoneNumber)
                                for ((_, phoneNo) in thisContactDBUserList) {
                                    var matchType = phoneUtil!!.isNumberMatch(oiiFormatPhone, phoneNo)
                                    if( matchType != PhoneNumberUtil.MatchType.NOT_A_NUMBER && matchType != PhoneNumberUtil.MatchType.NO_MATCH ){
                                        isMatchNumber = true
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                                Lg.e(TAG , "Crash For this phone no: $phoneNumber")
                            }
                            if (isMatchNumber) continue

                            val oiiFormatPhone = U.parsePhoneNumberForOii(phoneUtil!!, phoneNumber)
                            // A number already stored locally is not queued again from here. Only
                            // unseen numbers are both saved to the db and queued for sending.
                            var oiiUser = newOiiUserHash[oiiFormatPhone]
                            if (oiiUser == null) {
                                oiiUser = OiiUser(oiiFormatPhone, phoneNumber, contactId)
                                oiiUser.contactName = displayName
                                oiiUsersToProcess.add(oiiUser)
                                needToSendContact[oiiFormatPhone] = oiiUser
                            }
                            thisContactDBUserList.add(oiiUser)


                        }
                    }
                    phoneCursor?.close()

                    // check id version
                    if (oldUserItemsHashMap[contactId] != null) {
                        val oldPhoneContact = oldUserItemsHashMap[contactId]!!.contact


                        val oldContactId = oldPhoneContact.id
                        val oldDisplayName = oldPhoneContact.displayName
                        val oldImageData = oldPhoneContact.imageData
                        if (contactId == oldContactId && displayName == oldDisplayName && oldImageData == photoUri) {
                            // all matched not need to do anything
                            Lg.d(TAG, "Match With Previous Item")
                        } else { // different has data update
                            contactsToProcess.add(phoneContact)// phone contact table
                        }
                    } else {
                        // add to contactToProcess
                        contactsToProcess.add(phoneContact)
                        for (thisUser in thisContactDBUserList) {
                            thisUser.contactName = displayName
                            needToSendContact[contactId] = thisUser
                        }

                    }
                }

            }
            contacts.close()
            Lg.d(TAG, "need to send size: ${needToSendContact.size}")

            if (contactsToProcess.size > 0 || oiiUsersToProcess.size > 0) {
                savedUpdatedDataInDb(oiiUsersToProcess, contactsToProcess)
            }
            // When nothing needs sending, the task counts as done straight away and the sync time
            // is still updated.
            if (needToSendContact.size > 0) {
                sendContactToServerByBatch(needToSendContact, callBack)
            } else {// No Contact Available To sent To Server So Update Last Update Time
                P.setLastContactSyncTime(context, System.currentTimeMillis())
                if (callBack != null)
                    callBack.onSuccess("contact_sent_task_done")
            }
        }
    }


    private fun savedUpdatedDataInDb(oiiUserList: ArrayList<OiiUser>, phoneContacts: ArrayList<PhoneContact>) {
        Lg.d(TAG+"Update", "PhoneContact: ${phoneContacts.size} oiiUsers: ${oiiUserList.size}")
        DatabaseManager.insertInPhoneContact(phoneContacts)
        DatabaseManager.insertInOiiUser(oiiUserList)
        EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER, "savedUpdatedDataInDb syncAdapter"))
    }

    // splits the list into parts of at most partitionSize users
    private fun chunks(bigList: List<OiiUser>, partitionSize: Int): ArrayList<List<OiiUser>> {
        val partitions = ArrayList<List<OiiUser>>()
        for (i in 0 until bigList.size step partitionSize) {
            partitions.add(bigList.subList(i, Math.min(i + partitionSize, bigList.size)))
        }
        return partitions
    }

    private fun sendContactToServerByBatch(oiiUserHash: HashMap<String, OiiUser>, callBack: GenericCallbacks?) {
        val needToSendOiiUserList = ArrayList<OiiUser>()
        for ((_, oiiUser) in oiiUserHash) {
            needToSendOiiUserList.add(oiiUser)
        }
        val chunkList = chunks(needToSendOiiUserList, 200)
        totalChunk = chunkList.size
        Lg.d(TAG, "number of total chunk: ${chunkList.size}")
        sendAllChunks(chunkList, callBack)

    }

    /**
     * Every chunk is registered as 0 before any is posted. Otherwise a quick reply for chunk 0
     * could find only its own entry, all negative, and report the whole task done too early.
     */
    private fun sendAllChunks(chunkList: ArrayList<List<OiiUser>>, callBack: GenericCallbacks?) {
        var chunkCount = 0
        chunkList.forEach { chunk ->
            Lg.d(TAG, "Chunk Id: $chunkCount")
            chunkMap[chunkCount] = 0
            chunkCount++
        }
        var id = 0
        chunkList.forEach { chunk ->
            Lg.d(TAG, "Chunk Id: $id")
            sendSingleChunk(chunk, id, callBack)
            id++
        }
    }




    /**
     * Each call first bumps the chunk's attempt count, so the count is the number of posts made so
     * far. With MAX_TRY = 3, the first call sets 1, a failure retries at 2, another retries at 3,
     * and a third failure sees 3 < 3 fail and marks the chunk -20. That makes at most three posts
     * per chunk.
     */
    private fun sendSingleChunk(oiiUsers: List<OiiUser>, chunkId: Int, callBack: GenericCallbacks?) {
        if (chunkMap[chunkId] != null)
            chunkMap[chunkId] = chunkMap[chunkId]!! + 1
        Lg.d(TAG, "Chunk size: ${oiiUsers.size}")
        if (!U.isNetConnected(context)) {
            // Without a network the chunk is marked given up at once and is not retried.
            chunkMap[chunkId] = -20
            Lg.d(TAG+"POST", "Chunk POST does n't call due: $chunkId")
             checkChunksSendTaskCompletedWithMaxTry(false,callBack)
        } else {
            Lg.d(TAG+"POST", "Chunk POST request send: $chunkId")
            ContactSyncApis.getInstance(context).postOiiUsers(oiiUsers, object : GenericCallbacks {
                @Override
                override fun onError(errorData: String?) {
                    Lg.d(TAG+"POST", "Chunk send Failed: $errorData")
                    if (chunkMap[chunkId] != null) {
                        if (chunkMap[chunkId]!! < MAX_TRY) {
                            sendSingleChunk(oiiUsers, chunkId, callBack)
                        } else {
                            chunkMap[chunkId] = -20
                        }
                    }
                    checkChunksSendTaskCompletedWithMaxTry(false,callBack)
                }

                @Override
                override fun onSuccess(vararg resultData: Any) {
                    chunkMap[chunkId] = -10
                    Lg.d(TAG+"POST", "Chunk Send Successfully: $chunkId")
                    checkChunksSendTaskCompletedWithMaxTry(true,callBack)
                }
            })
        }
    }

    /**
     * Reports completion only when the map has at least one entry and every entry is negative. An
     * empty map never reports done.
     */
    fun checkChunksSendTaskCompletedWithMaxTry(isSuccess: Boolean, callBack: GenericCallbacks?) {
        var allPostTaskDone = false
        // Chunk ids run from 0 to size - 1, so this loop reaches every entry that sendAllChunks
        // created.
        for(i in 0 until chunkMap.size ){
            if(chunkMap[i] != null) {
                if (chunkMap[i]!! >= 0) {
                    allPostTaskDone = false
                    break
                }
                allPostTaskDone = true
            }
        }
        if(isSuccess)
        // Only successful posts are counted here. Given-up chunks still finish the task.
        chunkSent++
        if (allPostTaskDone) {

            Lg.d(TAG, "All chunk are post task complete (with success / error)")
            if (callBack != null)
                callBack.onSuccess("contact_sent_task_done")
            P.setLastContactSyncTime(context, System.currentTimeMillis())
            // The counters are reset here so that the next sync starts from an empty chunk map.
            chunkMap.clear()
            chunkSent = 0.0
            totalChunk = 0
            totalContacts = 0
        }

    }

    companion object {

        private val TAG = SyncAdapter::class.java.simpleName
    }

}
