/*
 * Wraps one Room database behind a process-wide DatabaseManager and forwards each call to the
 * matching DAO for chat messages, message threads, users and contacts, call history, group
 * threads, notifications, stickers and blocked usernames. The database handle lives in the static
 * field mDb, so the static insert and update methods work only after an instance has been built
 * through the constructor, init or getInstance. Most methods are a single synchronous DAO call. A
 * few combine steps: the insert-then-update on message threads, the duplicate checks in call
 * history and unique notifications, and the delete-then-insert of the block list. The two sticker
 * inserts are the only methods that run their work on a new background thread.
 */
package com.jalrilin.ducommcore.db;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;
import com.jalrilin.ducommcore.model.Sticker;
import com.jalrilin.ducommcore.model.StickerDao;
import com.jalrilin.ducommcore.model.StickerPack;
import com.jalrilin.ducommcore.model.StickerPackDao;
import com.jalrilin.ducommcore.model.UserItem;
import com.jalrilin.ducommcore.utils.Lg;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    private static String TAG = DatabaseManager.class.getSimpleName();
    /**
     * Shared by every instance and by the static methods; each constructor call overwrites it with
     * whatever AppDatabase.getDatabase returns for its context.
     */
    private static AppDatabase mDb;

    /**
     * Singleton slot filled by init; it is public, so callers can also read or replace it
     * directly.
     */
    public static DatabaseManager databaseManager;

    public DatabaseManager(Context context) {
        mDb = AppDatabase.getDatabase(context);
    }

    /**
     * Always builds a new instance, replacing any earlier one and reassigning mDb.
     */
    public static void init(Context context) {
        databaseManager = new DatabaseManager(context);
    }

    /**
     * Creates the instance on first use only; later calls ignore the context and return the stored
     * one.
     */
    public static DatabaseManager getInstance(Context context) {
        if (databaseManager == null) init(context);
        return databaseManager;
    }


    /**
     * Resets the thread's unread count and deletes its notifications. Both run in one try block,
     * so if the unread update throws, the notification delete is skipped; the exception is printed
     * and not passed on.
     */
    public void threadUnreadMakeZero(String threadId) {
        try {
            mDb.messageThreadDao().updateUnread(threadId);
            mDb.notificationDao().deleteNotification(threadId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clearAllTables() {
        mDb.clearAllTables();
    }

    public void insertLastSeen(String threadId, String username, long time, String seenAt) {
        Seen seen = new Seen(threadId, username, time, seenAt);
        mDb.seenDao().insertSeenUpdate(seen);
    }

    public List<Seen> findLastSeen(String threadId) {
        List<Seen> seenList = mDb.seenDao().getSeenByThreadId(threadId);
        return seenList;
    }



    /**
     * The number of deleted rows is only logged; which rows count as older than time is decided by
     * the DAO query.
     */
    public void deleteOldMessage(String threadId, long time) {
        long deletedLength = mDb.chatMessageDao().deleteOldMessageData(threadId, time);
        Lg.d(TAG, deletedLength + " Deleted old");
    }


    public void deleteNewMessage(String threadId, long time) {
        long deletedLength = mDb.chatMessageDao().deleteNewMessageData(threadId, time);
        Lg.d(TAG, deletedLength + " Deleted new ");
    }

    public int deleteSingleMessage(String threadId, long time, String sender) {
        int deleteRow = mDb.chatMessageDao().deleteSingleMessage(threadId, time, sender);
        return deleteRow;

    }

    public int updateSingleMessage(String threadId, long time, String sender, String content, boolean edited, String editedAt) {
        int updateRow = mDb.chatMessageDao().updateSingleMessage(threadId, time, sender, content, edited, editedAt);
        return updateRow;
    }

    /**
     * The DAO receives deletedAt, deleted and content in that order, not in this method's
     * parameter order.
     */
    public long softDeleteSingleMessage(String threadId, long time, String sender, String content, boolean deleted, String deletedAt) {
        long updateRow = mDb.chatMessageDao().softDeleteSingleMessage(threadId, time, sender, deletedAt, deleted, content);
        return updateRow;
    }

    /**
     * A null or empty list returns before the DAO is touched.
     */
    public void updateWithNewMsg(List<ChatMessage> newMessage) {
        if (newMessage == null || newMessage.isEmpty()) return;
        mDb.chatMessageDao().insertChatList(newMessage);
    }

    public Long insertChatMessage(ChatMessage chatMessage) {
        Long insertRow = mDb.chatMessageDao().insertMessage(chatMessage);
        Log.d(TAG, "Data Insert in  ChatMessageTable " + insertRow);
        return insertRow;
    }


    /**
     * Runs a status update with the value 2 for the thread and time first, then the delivery-flag
     * update for the sender; only the second call's row count is returned.
     */
    public int updateDeliveryStatus(String threadId,String sender, long time, boolean delivered){
        mDb.chatMessageDao().updateStatusToSeen(threadId, time, 2);

        int updateRow = mDb.chatMessageDao().updateDeliveryStatus(threadId, sender, time, delivered);
        return updateRow;
    }





    /**
     * Tries an insert first. A result of -1 is read as "row already exists". Only unread (added),
     * content and timeStamp are then updated; the stored name, content type, sequence id and user
     * names stay as they were.
     */
    public void updateMessageThreadUnreadCount(String threadId, String threadType, String name, int unread, String content, String contentType, long sequenceId, long timeStamp, String jaUserNames) {
        MessageThread messageThread = new MessageThread(
                threadId,
                name,
                "null",
                content,
                contentType,
                sequenceId,
                false, timeStamp,
                unread,
                threadType,
                jaUserNames, null);
        Lg.d(TAG, " threadId: "+ threadId+"threadType: "+threadType + " users: "+ jaUserNames);
        Lg.d(TAG, "MessageThread Update: "+jaUserNames);
        float id = mDb.messageThreadDao().insertMsgThreadList(messageThread);

        if (id != -1) {
            Lg.d(TAG, "Message Insert In Database at:  " + id);
        } else {
            mDb.messageThreadDao().updateUnread(threadId, unread, content, timeStamp);
            Lg.d(TAG, "Message Update In Database");
        }
    }

    public void storeMessageThreadList(List<MessageThread> messageThreads) {
        mDb.messageThreadDao().insertMsgThreadList(messageThreads);
    }


    public List<MessageThread> loadAllMessageThread() {
        return mDb.messageThreadDao().loadAllMessageThreadList();
    }

    public MessageThread getMessageThread(String threadId){
        return mDb.messageThreadDao().getMessageThread(threadId);
    }

    public void deleteThreadFromDb(String threadId) {
        mDb.messageThreadDao().deleteThread(threadId);
    }



    public List<OiiUser> getContactList() {
        return mDb.userItemDao().getOiiUsers();
    }


    public Long getAllOiiUsers() {
        return mDb.userItemDao().getTotalOiiUsers();
    }


    public void updateRegisteredUsername(String username) {
        mDb.userItemDao().markRegisteredUser(username);
    }


    public void updateSentToServerUsername(String username, String sentStatus) {
        mDb.userItemDao().updateSentUser(username, sentStatus);
    }


    /**
     * Despite its name it returns a thread id, not a boolean: the threadId of the first user row
     * for the phone number, or null when none exists.
     */
    public String isThreadInUserTable(String phoneNumber) {
        List<User> userList = mDb.userDao().getUserThreadId(phoneNumber);
        if (userList.isEmpty()) {
            return null;
        } else {
            return userList.get(0).threadId;
        }


    }


    public void setThreadIdInUserTable(String phoneNumber, String name, String threadId) {
        User user = new User(phoneNumber, threadId, name, "");
        long rowId = mDb.userDao().insertUser(user);
        Lg.d(TAG, "User inserted at: " + rowId);

    }



    /**
     * Copies the DAO list into a new ArrayList so the caller gets an ArrayList of its own.
     */
    public ArrayList<ChatMessage> loadAllMessage(String threadId) {
        return new ArrayList<>(mDb.chatMessageDao().loadMessageValue(threadId));
    }


    /**
     * Returns the same object it was given in every path; the row id from the insert is only
     * logged. A call whose callId is already stored is returned with no write at all.
     */
    public CallHistory addCallHistory(CallHistory callHistory) {
        Long rowId = 0L;
        List<CallHistory> entries = mDb.callHistoryDao().entriesWithCallId(callHistory.callId);
        if (entries.size() > 0) {
            return callHistory;
        }
        // Only the first entry the DAO returns for this phone is compared with the new call.
        List<CallHistory> callHistoryList = mDb.callHistoryDao().getCallHistoryOfNumber(callHistory.phone);
        Lg.d(TAG, "CallHistory list of  " + callHistory.phone + " " + callHistoryList.size());
        if (callHistoryList.size() > 0) {
            if (callHistoryList.get(0).status.equals("missedCall") && callHistoryList.get(0).callType.equals("sipCall")) {
                // a missed SIP call within 20 seconds of this one is replaced by it
                if ((callHistoryList.get(0).time - callHistory.time > -20000 && callHistoryList.get(0).time - callHistory.time <= 0) || (callHistoryList.get(0).time - callHistory.time < 20000 && callHistoryList.get(0).time - callHistory.time >= 0)) {
                    mDb.callHistoryDao().deleteCallHistoryByCallId(callHistoryList.get(0).callId);
                }
                Lg.d(TAG, "removed call history " + callHistoryList.get(0).callId);

            }
        }

        rowId = mDb.callHistoryDao().insertCallHistory(callHistory);
        Lg.d(TAG, "CallHistory Insert in Database " + rowId);
        return callHistory;
    }

    /**
     * Loads every row just to count them, and returns true only for a count of zero.
     */
    public boolean isEmptyCallHistoryTable() {
        int callHistorySize = mDb.callHistoryDao().getAllCallHistory().size();
        Lg.d(TAG, "isEmptyCallHistoryTable table size" + callHistorySize);
        return callHistorySize > 0 ? false : true;
    }

    public void updateCallHistoryStatus(String callId, String status) {
        int updateRow = mDb.callHistoryDao().updateCallHistory(callId, status);
        Lg.d(TAG, "Update CallHistory database Status to missedCall to received Call: update count " + updateRow);
    }

    public void updateRefIdWithCall(String refId, String callId) {
        // The DAO takes callId before refId, the reverse of this method's parameter order.
        int updateRow = mDb.callHistoryDao().updateRefWithCallId(callId, refId);
        Lg.d(TAG, "Update CallHistory database Status to missedCall to received Call: update count " + updateRow);
    }

    public void updateCallHistoryTalkTimeAndData(String callId, long talkTime, long dataUse) {
        int updateRow = mDb.callHistoryDao().updateCallHistoryTalkTimeAndData(callId, talkTime, dataUse);
        Lg.d(TAG, "callId: " + callId + " Update talkTime flag " + updateRow);
    }

    public void updateCallHistoryTalkTime(String callId, long talkTime) {
        int updateRow = mDb.callHistoryDao().updateCallHistoryTalkTime(callId, talkTime);
        Lg.d(TAG, "callId: " + callId + " Update talkTime flag " + updateRow);
    }

    public LiveData<List<CallHistory>> getCallHistoryLiveList() {
        return mDb.callHistoryDao().loadAllCallHistory();
    }

    public LiveData<List<CallHistory>> getCallHistory(String number) {
        return mDb.callHistoryDao().getCallHistory(number);
    }

    public void deleteFromCallHistory(String phone) {
        mDb.callHistoryDao().deleteCallHistory(phone);
    }


    /**
     * Inserts the groups one by one through addGroupThread. With the DAO's IGNORE strategy, a
     * thread id already stored keeps its old row unchanged. A null list throws
     * NullPointerException in the loop.
     */
    public void storeGroupThreadData(List<GroupThread> groupThreads){
        for (GroupThread groupThread:groupThreads
        ) {
            addGroupThread(groupThread);
        }
    }



    /**
     * Returns the new row id, or -1 from Room when the thread id already exists and the insert is
     * ignored.
     */
    public long addGroupThread(GroupThread groupThread) {
        return mDb.groupThreadDao().insertGroupThread(groupThread);
    }


    public List<GroupThread> loadAllGroupThread() {
        return mDb.groupThreadDao().loadAllGroupThreads();
    }

    public void deleteGroupFromDb(String threadId) {
        mDb.groupThreadDao().deleteGroup(threadId);
    }

    /**
     * The first notification's id, or -1 for an empty list, is only logged; the full list is
     * returned unchanged.
     */
    public List<NotificationDb> loadUnclearNotification(String threadId, String notificationType) {
        List<NotificationDb> notificationList = mDb.notificationDao().loadAllPendingNotification(threadId, notificationType);

        int notificationId = -1;
        if (!notificationList.isEmpty()) {
            notificationId = notificationList.get(0).notificationId;
        }
        Lg.d(TAG, "NotificationId: " + notificationId);

        return notificationList;
    }


    public long insertNotification(NotificationDb notificationDb) {
        return mDb.notificationDao().insertNotification(notificationDb);
    }


    public StickerPack getStickerPack(String stickerPackId) {
        return mDb.stickerPackDao().get(stickerPackId);
    }

    public List<StickerPack> getStickerPackList() {
        return mDb.stickerPackDao().getAll();
    }

    public void insertStickerPacks(ArrayList<StickerPack> stickerPacks) {

        // Runs on a new thread and returns at once, so a getStickerPackList call made right after
        // may not yet see these packs. The list is copied when the thread starts running, not when
        // this method is called.
        new Thread(() -> {
            StickerPackDao dao = mDb.stickerPackDao();
            for (StickerPack pack : new ArrayList<>(stickerPacks)) {
                dao.insert(pack);
            }
        }).start();

    }

    public List<Sticker> getStickers(String packId) {
        return mDb.stickerDao().getAll(packId);
    }

    public void insertStickers(ArrayList<Sticker> stickers) {

        // Same pattern as insertStickerPacks: a background thread copies the list and inserts each
        // sticker, possibly finishing after this method has returned.
        new Thread(() -> {
            StickerDao dao = mDb.stickerDao();
            for (Sticker pack : new ArrayList<>(stickers)) {
                dao.insert(pack);
            }
        }).start();

    }

    public ArrayList<UserItem> getUserItems() {
        return new ArrayList<>(mDb.userItemDao().getUsersItems());
    }


    public ArrayList<UserItem> getDirtyUsers(String phoneNumber) {
        return new ArrayList<>(mDb.userItemDao().getDirtyUserItems(phoneNumber));
    }

    /**
     * Static, so it relies on mDb having been set by an earlier constructor call; otherwise mDb is
     * null and this throws NullPointerException. The same holds for every static method below.
     */
    public static void insertInPhoneContact(ArrayList<PhoneContact> phoneContactArrayList) {
        mDb.userItemDao().insertPhoneContacts(phoneContactArrayList);
    }

    public static void insertInOiiUser(ArrayList<OiiUser> oiiUserArrayList) {
        mDb.userItemDao().insertOiiUsers(oiiUserArrayList);
    }

    public static void insertOiiUser(String username, String oiiName, String ppLarge, String ppSmall) {
        OiiUser user = new OiiUser(username, oiiName, ppLarge, ppSmall);
        mDb.userItemDao().insertOiiUser(user);
    }

    public static void insertOiiTempUser(String username, String oiiName, String ppLarge, String ppSmall) {
        OiiUserTemp user = new OiiUserTemp(username, oiiName, ppLarge, ppSmall);
        mDb.oiiUserTempDao().insertOiiTempUser(user);
    }


    public List<OiiUserTemp> getOiiTempUsers() {
        return mDb.oiiUserTempDao().getAllOiiUserTemp();
    }


    public OiiUserTemp getOiiUserTemp(String phoneNumber) {
        return mDb.oiiUserTempDao().getOiiUserTemp(phoneNumber);
    }


    public OiiUser getOiiUser(String phone) {
        return mDb.userItemDao().getOiiUser(phone);
    }


    public PhoneContact getPhoneContact(String contactId) {
        return mDb.userItemDao().getPhoneContact(contactId);
    }


    public static void insertOiiUser(OiiUser oiiUser) {
        mDb.userItemDao().insertOiiUser(oiiUser);

    }

    public static void insertOiiUser(String phoneNumberOiiFormat, String phoneNumber, String contactId) {
        OiiUser user = new OiiUser(phoneNumberOiiFormat, phoneNumber, contactId);
        mDb.userItemDao().insertOiiUser(user);
    }


    public static void updateOiiUser(String username, String oiiName, String ppLarge, String ppSmall) {
        mDb.userItemDao().updateOiiUser(username, oiiName, ppLarge, ppSmall);
    }


    /**
     * Returns true after inserting when no stored entry has this notification id, and returns
     * false with no write when one does. The lookup and the insert are two separate DAO calls.
     */
    public static boolean insertUniqueNotification(UniqueNotification uniqueNotification) {

        if (null == mDb.uniqueNotificationDao().isSameNotificationId(uniqueNotification.getNotificationId())) {

            mDb.uniqueNotificationDao().insertNotification(uniqueNotification);
            return true;

        } else {

            return false;

        }

    }


    /**
     * Returns the matching row from the DAO rather than a boolean.
     */
    public BlockedUsername isUsernameIsBlocked(String username) {
        return mDb.blockedUsernameDao().isUsernameIsBlocked(username);
    }


    public List<BlockedUsername> getBlockedUsernameList() {
        return mDb.blockedUsernameDao().getBlockedUsernameList();
    }


    /**
     * Despite the name this inserts a new blocked row for the username; what happens on a
     * duplicate depends on the DAO.
     */
    public void updateBlockedUsername(String username) {
        BlockedUsername blockedUsername = new BlockedUsername(username);
        mDb.blockedUsernameDao().insertBlockedUsername(blockedUsername);
    }


    /**
     * Replaces the whole block list: every row is deleted first, so an empty argument leaves the
     * table empty.
     */
    public void updateBlockUsernameList(List<BlockedUsername> blockUsername) {
        mDb.blockedUsernameDao().deleteAll();
        mDb.blockedUsernameDao().insertBlockedUsernameList(blockUsername);
    }


    public void deleteBlockUserName(String username) {
        mDb.blockedUsernameDao().deleteBlockUsername(username);
    }


}
