/*
 * Keeps the app's one-to-one and group chat thread lists, plus user names, pictures and online
 * status, in memory caches and publishes sorted copies to the UI as LiveData. The constructor
 * loads users and both thread tables from the database into CacheManager and posts the first
 * lists. Socket events (received, sent, read, content deleted) patch one cached thread and then
 * repost the whole sorted list. REST paging fetches threads newer or older than time and thread-id
 * bookmarks kept in P, merges each one unless the cached copy is newer, and writes the result back
 * to the database. The most recently built instance is reachable statically, and sticker URLs sit
 * in a static map shared by all instances.
 */
package net.brivonor.dial.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.GroupThread;
import com.jalrilin.ducommcore.db.MessageThread;
import com.jalrilin.ducommcore.db.OiiUserTemp;
import com.jalrilin.ducommcore.eventbus.GroupThreadListEvent;
import com.jalrilin.ducommcore.eventbus.MessageThreadListEvent;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.UserItem;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.TimeComparator;
import com.jalrilin.ducommcore.utils.TimeComparatorGroupThread;
import com.jalrilin.ducommcore.utils.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brivonor.dial.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationViewModel extends ViewModel {

    /**
     * Log tag; some calls append a suffix such as "Cache R", "Cache S" or "present" so REST,
     * socket and presence user updates can be told apart in the log.
     */
    private static String TAG = NavigationViewModel.class.getSimpleName();

    /**
     * Static, so it is shared by every instance and outlives any single view model. Keys join pack
     * and sticker id with an underscore, e.g. pack "p1" and sticker "7" give "p1_7".
     */
    private static Map<String, String> stickerUrlMap = new HashMap<>();

    /**
     * Written and read only through its setter and getter; nothing else in this class looks at it.
     */
    private boolean isNavigationActivityRunning = false;

    /**
     * Set by the constructor to the instance being built, so getInstance returns null until the
     * first construction and afterwards the latest one.
     */
    private static NavigationViewModel instance;

    private DatabaseManager databaseManager;

    /**
     * Read once at construction. It is the first parameter of every thread-list request and is
     * used to pick the other participant's name in one-to-one threads.
     */
    private String myUsername;

    /**
     * databaseManager and myUsername must be assigned before the loaders run, since each loader
     * reads the database and the thread-list requests use the username. The database reads run on
     * the constructing thread, and the two thread lists are posted at the end without being
     * written back.
     */
    public NavigationViewModel() {
        instance = this;
        databaseManager = DatabaseManager.getInstance(App.getContext());
        myUsername = P.getUserName(App.getContext());
        updateOiiUserCacheFromOiiTempDb();
        updateUserCacheFromDb();
        updateMsgThreadCacheAndLiveMsgThreadFromMsgThreadDb();
        updateGroupThreadCacheAndLiveGroupThreadFromGroupThreadDb();
    }

    // region Sticker Related.
    public static void putStickerUrl(String packId, String stickerId, String url) {
        // Builds the same packId_stickerId key that getStickerUrl reads; a second put for the same
        // pair replaces the URL.
        stickerUrlMap.put(packId + "_" + stickerId, url);
    }

    public static String getStickerUrl(String packId, String stickerId) {
        // Returns null when the pair was never put.
        return stickerUrlMap.get(packId + "_" + stickerId);
    }
    //Sticker finished

    public static NavigationViewModel getInstance() {
        // Null until an instance has been constructed.
        return instance;
    }

    public void setIsNavigationActivityRunning(boolean isRunning) {
        this.isNavigationActivityRunning = isRunning;
    }

    public boolean getIsNavigationActivityRunning() {
        return this.isNavigationActivityRunning;
    }


    /**
     * Restores the user cache from the temporary user table, which updateCacheUsersFromRest and
     * updateCacheUsersFromSocket fill, so names and pictures are known before any network reply
     * arrives.
     */
    private void updateOiiUserCacheFromOiiTempDb() {
        String username;
        List<OiiUserTemp> oiiTempUsers = databaseManager.getOiiTempUsers();
        for (OiiUserTemp temObj : oiiTempUsers) {
            username = temObj.getUsername();
            CacheManager.updateOiiUserCache(username, new OiiUser(username, temObj.getOiiName(),
                    temObj.getPpLarge(), temObj.getPpSmall()));
        }
    }

    /**
     * After a contact sync the phone-number cache is rebuilt first, so the reposted thread lists
     * are built after the refreshed contacts are in place.
     */
    public void updateUiAfterSync() {
        Lg.d(TAG, "updateUi After Sync");
        updateUserCacheFromDb();
        updateMsgAndGroupThreadLiveData();
    }


    /**
     * Passing false posts both lists without writing them to the database.
     */
    public void updateMsgAndGroupThreadLiveData() {
        updateMessageThreadLiveData(false);
        updateGroupThreadLiveData(false);
    }


    /**
     * Maps each linked user's phone number in Oii format to its whole contact item; a contact with
     * two numbers therefore gets two cache entries pointing at the same item.
     */
    private void updateUserCacheFromDb() {
        ArrayList<UserItem> contacts = databaseManager.getUserItems();
        for (UserItem contact : contacts) {
            List<OiiUser> oiiUsers = contact.getUsers();
            contact.getContact();
            for (OiiUser user : oiiUsers) {
                CacheManager.putUserInUserCache(user.getPhoneNumberOiiFormat(), contact);
            }
        }
    }

    /**
     * Fills the thread cache keyed by thread id, then posts the sorted list; it does not store to
     * the database because the rows were just read from it.
     */
    private void updateMsgThreadCacheAndLiveMsgThreadFromMsgThreadDb() {
        List<MessageThread> msgThreadList = databaseManager.loadAllMessageThread();
        for (MessageThread msgThread : msgThreadList) {
            CacheManager.setMsgThreadCache(msgThread.threadId, msgThread);
        }
        updateMessageThreadLiveData(false);
    }

    /**
     * Same as the message-thread loader, for group threads and the group cache.
     */
    private void updateGroupThreadCacheAndLiveGroupThreadFromGroupThreadDb() {
        List<GroupThread> groupThreadList = databaseManager.loadAllGroupThread();
        for (GroupThread groupThread : groupThreadList) {
            CacheManager.setGroupThreadListCache(groupThread.threadId, groupThread);
        }
        updateGroupThreadLiveData(false);
    }

    /**
     * REST user details arrive as an object keyed by username, each value holding name and picture
     * URLs. The cache and the temp table are keyed by that outer key; the inner "username" field
     * is only logged.
     */
    private void updateCacheUsersFromRest(JSONObject userDetails) {
        String usernameWithDomain;
        String oiiName;
        String ppUrlLarge;
        String ppUrlSmall;
        Iterator<String> keys = userDetails.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = U.getJSONObjectJ(userDetails, key);
            usernameWithDomain = U.getStringJ(object, "username");
            oiiName = U.getStringJ(object, "name");
            ppUrlLarge = U.getStringJ(object, "proPicLarge");
            ppUrlSmall = U.getStringJ(object, "proPicSmall");
            Lg.d(TAG + "Cache R", "username: " + usernameWithDomain + " oiiName:" + oiiName + " ppLarge: " + ppUrlLarge);
            CacheManager.updateOiiUserCache(key, new OiiUser(key, oiiName, ppUrlLarge, ppUrlSmall));
            DatabaseManager.insertOiiTempUser(key, oiiName, ppUrlLarge, ppUrlSmall);
        }
    }

    /**
     * Socket user details arrive as an array instead, so each entry's own "username" field is the
     * key. A null array is skipped entirely.
     */
    private void updateCacheUsersFromSocket(JSONArray userDetails) {
        if (userDetails == null) return;
        String usernameWithDomain;
        String oiiName;
        String ppUrlLarge;
        String ppUrlSmall;
        int userDetailsSize = userDetails.length();
        for (int i = 0; i < userDetailsSize; i++) {
            JSONObject object = new JSONObject();
            try {
                object = (JSONObject) userDetails.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            usernameWithDomain = U.getStringJ(object, "username");
            oiiName = U.getStringJ(object, "name");
            ppUrlLarge = U.getStringJ(object, "proPicLarge");
            ppUrlSmall = U.getStringJ(object, "proPicSmall");
            Lg.d(TAG + "Cache S", "username: " + usernameWithDomain + " oiiName:" + oiiName + " ppLarge: " + ppUrlLarge);
            CacheManager.updateOiiUserCache(usernameWithDomain, new OiiUser(usernameWithDomain, oiiName, ppUrlLarge, ppUrlSmall));
            DatabaseManager.insertOiiTempUser(usernameWithDomain, oiiName, ppUrlLarge, ppUrlSmall);
        }

    }

    // region Get Api Object
    // region Call History

    public LiveData<List<CallHistory>> getCallHistoryLiveList() {
        // Handed straight through from the database manager; this class never posts to it.
        return databaseManager.getCallHistoryLiveList();
    }

    /**
     * Only ever posted true, so observers treat each emission as a signal to refresh online status
     * in the call history. postValue calls made before the main thread runs are merged into one
     * delivery.
     */
    private MutableLiveData<Boolean> mutableFlagOnlineStatusOfCallHistoryAdapter = new MutableLiveData<>();
    public LiveData<Boolean> getOnlineStatusChangedListener() {
        return mutableFlagOnlineStatusOfCallHistoryAdapter;
    }

    public void setOnlineStatusChangedListener() {
        mutableFlagOnlineStatusOfCallHistoryAdapter.postValue(true);
    }
    // endregion

    private MutableLiveData<List<MessageThread>> mutableMessageThreadList = new MutableLiveData<>();
    /**
     * Each list holder is filled by postValue, so the updates can come from network callback
     * threads.
     */
    private MutableLiveData<List<GroupThread>> mutableGroupThreadList = new MutableLiveData<>();
    private MutableLiveData<List<UserItem>> mutableContactList = new MutableLiveData<>();
    /**
     * Carries whether a contact sync is running, set through setLiveContactListSync.
     */
    private MutableLiveData<Boolean> isContactSyncing = new MutableLiveData<>();

    public MutableLiveData<List<MessageThread>> getMsgThreadLiveList() {
        return mutableMessageThreadList;
    }

    public MutableLiveData<List<GroupThread>> getUsersGroupLiveList() {
        return mutableGroupThreadList;
    }

    public MutableLiveData<List<UserItem>> getLiveContactList() {
        return mutableContactList;
    }

    public MutableLiveData<Boolean> getLiveContactListSync() {
        return isContactSyncing;
    }


    public void setLiveContactListSync(boolean isSyncing) {
        // postValue lets this be called from any thread; observers get the value on the main
        // thread.
        isContactSyncing.postValue(isSyncing);
    }

    public ArrayList<UserItem> getContacts() {
        // Reads the database on every call; nothing is cached here.
        return databaseManager.getUserItems();
    }

    public void setUserItemLiveData() {
        // Reads the contacts on the calling thread and posts the result for observers.
        ArrayList<UserItem> contacts = databaseManager.getUserItems();
        mutableContactList.postValue(contacts);
    }

    // endregion

    // region OneToOne Socket Events

    public void onMessageThreadReceived(MessageThreadListEvent event) {
        ChatMessage message = event.getMessage();
        String messageThreadType = event.getThreadType();
        String threadId = message.getThreadId();
        String threadName = event.getThreadName();
        String jaUsers = event.getJaUsers();
        long sequenceId = message.getSequenceId();
        JSONArray userDetails = event.getUserDetails();
        updateCacheUsersFromSocket(userDetails);
        if (CacheManager.checkMsgThreadListIsNotNull()) {
            MessageThread messageThread = CacheManager.getMsgThreadCache(threadId);
            long timeStamp = message.getTimeStamp();
            String messageContent = message.getContent();
            String contentType = message.type;
            if (messageThread != null) {
                messageThread.setContent(messageContent);
                messageThread.setThreadName(threadName);
                messageThread.setTimeStamp(timeStamp);
                messageThread.setThreadImage("null");
                messageThread.setUnreadCount(messageThread.getUnreadCount() + 1);
                messageThread.setJaUserNamesStr(jaUsers);
                messageThread.setIsContentDeleted(false);
                messageThread.setContentSequenceId(sequenceId);
                messageThread.contentType = contentType;
                CacheManager.setMsgThreadCache(threadId, messageThread);
            } else {
                messageThread = new MessageThread(threadId, threadName, "null", messageContent, contentType, sequenceId, false,
                        timeStamp, 1, messageThreadType
                        , jaUsers, null);
                CacheManager.setMsgThreadCache(threadId, messageThread);
            }
            // The type from the event is applied in both branches, after the thread has been put
            // in the cache.
            messageThread.setThreadType(messageThreadType);
            updateMessageThreadLiveData(false);
        }
    }

    /**
     * Opening a thread clears its unread count; the list is reposted even when the thread is not
     * cached.
     */
    public void onMessageThreadMessageRead(MessageThreadListEvent event) {
        ChatMessage message = event.getMessage();
        String threadId = message.getThreadId();
        Lg.d(TAG, "onMessageThreadMessage Read ");
        if (CacheManager.checkMsgThreadListIsNotNull()) {
            MessageThread messageThread = CacheManager.getMsgThreadCache(threadId);
            if (messageThread != null) {
                messageThread.setUnreadCount(0);
                CacheManager.setMsgThreadCache(threadId, messageThread);
            }
            updateMessageThreadLiveData(false);
        }
    }

    /**
     * Marks the preview deleted only when the deleted message is the one shown as the thread's
     * last content: a thread showing sequence 42 ignores a delete for 41 and nothing is reposted.
     */
    public void onMessageThreadContentDeleted(MessageThreadListEvent event) {
        ChatMessage message = event.getMessage();
        long sequenceId = message.getSequenceId();
        String threadId = message.getThreadId();
        Lg.d(TAG, "onMessageThreadContentDeleted threadId: " + threadId + "sequenceId: " + sequenceId);
        if (CacheManager.checkMsgThreadListIsNotNull()) {
            MessageThread messageThread = CacheManager.getMsgThreadCache(threadId);
            if (messageThread != null) {
                if (messageThread.getContentSequenceId() == sequenceId) {
                    messageThread.setIsContentDeleted(true);
                    CacheManager.setMsgThreadCache(threadId, messageThread);
                    updateMessageThreadLiveData(false);
                }
            }
        }
    }


    /**
     * After the socket comes back this fetches one-to-one threads newer than the stored bookmark
     * and then online statuses; group threads are refreshed separately by onGroupReconnect.
     */
    public void onReconnect() {
        getMsgThreadListLatestFromApi();
        getPresentUsersFromApi();
    }

    /**
     * Called when any oneToOne message is send.
     */
    public void onMessageSend(MessageThreadListEvent event) {
        // The resolved name below is used only when a new thread has to be created.
        Lg.d(TAG, "on Send Event Got");
        String messageThreadType = event.getThreadType();
        ChatMessage message = event.getMessage();
        String threadName = event.getThreadName();
        String threadId = message.getThreadId();
        String jaUsers = event.getJaUsers();
        long sequenceId = message.getSequenceId();
        JSONArray userDetails = event.getUserDetails();
        updateCacheUsersFromSocket(userDetails);
        // Looks up a display name from the cache helper first; if it comes back unchanged, meaning
        // nothing was found there, the database lookup is tried instead.
        String tempThreadName = UserNameHelper.getDisplayName(threadName);
        if (tempThreadName.equals(threadName)) {
            tempThreadName = UserNameHelper.getDisplayNameDb(threadName, databaseManager);
        }
        threadName = tempThreadName;
        if (CacheManager.checkMsgThreadListIsNotNull()) {
            long timeStamp = message.getTimeStamp();
            String messageContent = message.getContent();
            String contentType = message.type;
            Lg.d(TAG, "OnSend " + messageContent);
            MessageThread messageThread = CacheManager.getMsgThreadCache(threadId);
            // An existing thread keeps its name and unread count. Only content, content type,
            // time, image, users, sequence and the deleted flag change.
            if (messageThread != null) {
                messageThread.setContent(messageContent);
                messageThread.setTimeStamp(timeStamp);
                messageThread.setThreadImage("null");
                messageThread.setJaUserNamesStr(jaUsers);
                messageThread.setContentSequenceId(sequenceId);
                messageThread.setIsContentDeleted(false);
                messageThread.contentType = contentType;
                CacheManager.setMsgThreadCache(threadId, messageThread);
            } else {
                // A thread started by our own send begins with an unread count of 0.
                messageThread = new MessageThread(threadId, threadName, "null", messageContent, contentType,
                        sequenceId, false, timeStamp, 0, messageThreadType, jaUsers, null);
                CacheManager.setMsgThreadCache(threadId, messageThread);
            }

            updateMessageThreadLiveData(false);
        }
    }

    // endregion

    //Group Chat Socket Events

    public void onGroupMessageReceived(GroupThreadListEvent event) {
        if (CacheManager.checkGroupThreadListIsNotNull()) {
            ChatMessage message = event.getMessage();
            String jaUsers = event.getJaUsers();
            JSONArray userDetails = event.getUserDetails();
            updateCacheUsersFromSocket(userDetails);
            String threadId = message.getThreadId();
            Lg.d(TAG, "ThreadId: " + threadId);
            String threadName = event.getThreadName();
            GroupThread groupThread = CacheManager.getGroupThreadCache(threadId);
            long timeStamp = message.getTimeStamp();
            String messageContent = message.getContent();
            String type = message.type;
            long sequenceId = message.getSequenceId();
            GroupThread groupThreadReceived;
            if (groupThread != null) {
                int countUnread = groupThread.getUnreadCount();
                groupThreadReceived = new GroupThread(threadId, threadName, "null", messageContent, type, sequenceId,
                        false, timeStamp, countUnread + 1, jaUsers);
                CacheManager.setGroupThreadListCache(threadId, groupThreadReceived);
            } else {
                groupThreadReceived = new GroupThread(threadId, threadName, "null", messageContent, type, sequenceId, false,
                        timeStamp, 1, jaUsers);
                CacheManager.setGroupThreadListCache(threadId, groupThreadReceived);
            }

            databaseManager.addGroupThread(groupThreadReceived);// to store in group thread table
            updateGroupThreadLiveData(false);
        }

    }

    /**
     * Only fetches newer group threads; presence is refreshed by the one-to-one onReconnect.
     */
    public void onGroupReconnect() {
        getGroupThreadListLatestFromApi();
    }

    /**
     * Clears the unread count and reposts, even when the thread is not cached.
     */
    public void onGroupMessageRead(GroupThreadListEvent event) {
        ChatMessage message = event.getMessage();
        String threadId = message.getThreadId();
        if (CacheManager.checkGroupThreadListIsNotNull()) {
            GroupThread groupThread = CacheManager.getGroupThreadCache(threadId);
            if (groupThread != null) {
                groupThread.setUnreadCount(0);
                CacheManager.setGroupThreadListCache(threadId, groupThread);
            }
            updateGroupThreadLiveData(false);
        }

    }

    /**
     * this will set send message locally & update msglist
     * <p>
     * Called when any groupMessage is send.
     */
    public void onGroupMessageSend(GroupThreadListEvent event) {
        // An existing thread keeps its name, image and unread count; an unknown thread is created
        // with an unread count of 0 since the message is our own.
        Lg.d(TAG, "on Send Event Got");
        String threadName = event.getThreadName();
        ChatMessage message = event.getMessage();
        String threadId = message.getThreadId();
        String jaUsers = event.getJaUsers();
        JSONArray userDetails = event.getUserDetails();
        updateCacheUsersFromSocket(userDetails);
        long sequenceId = message.getSequenceId();
        if (CacheManager.checkGroupThreadListIsNotNull()) {
            long timeStamp = message.getTimeStamp();
            String messageContent = message.getContent();
            String messageType = message.type;
            Lg.d(TAG, "OnSend " + messageContent);
            GroupThread groupThread = CacheManager.getGroupThreadCache(threadId);
            if (groupThread != null) {
                groupThread.setMessage(messageContent);
                groupThread.setTimeStamp(timeStamp);
                groupThread.setJaUserNameStr(jaUsers);
                groupThread.setIsContentDeleted(false);
                groupThread.setContentSequenceId(sequenceId);
                groupThread.contentType = messageType;
                CacheManager.setGroupThreadListCache(threadId, groupThread);
            } else {
                CacheManager.setGroupThreadListCache(threadId, new GroupThread(threadId, threadName, "null", messageContent, messageType,
                        sequenceId, false, timeStamp, 0, jaUsers));
            }

            updateGroupThreadLiveData(false);
        }
    }

    /**
     * Same rule as the one-to-one delete: only the sequence id currently shown as last content is
     * marked deleted, and only then is the list reposted.
     */
    public void onGroupThreadContentDeleted(GroupThreadListEvent event) {
        ChatMessage message = event.getMessage();
        long sequenceId = message.getSequenceId();
        String threadId = message.getThreadId();
        Lg.d(TAG, "onGroupThreadContentDeleted threadId: " + threadId + "sequenceId: " + sequenceId);
        if (CacheManager.checkGroupThreadListIsNotNull()) {
            GroupThread groupThread = CacheManager.getGroupThreadCache(threadId);
            if (groupThread != null) {
                if (groupThread.getContentSequenceId() == sequenceId) {
                    groupThread.setIsContentDeleted(true);
                    CacheManager.setGroupThreadListCache(threadId, groupThread);
                    updateGroupThreadLiveData(false);
                }
            }
        }
    }
    // End Of Group Chat Socket Events


    //////////// MessageThreadList - Rest......................


    //Get NewMessages older to newest ............
    public void getMsgThreadListLatestFromApi() {
        // Both bookmarks must be set (thread id non-empty and time above the -1 default) to page
        // forward by 10 from them; otherwise the first page is requested. The bookmarks are
        // advanced in messageThreadListApiRequest.
        Lg.d(TAG, "Latest Msg Thread Get Api Method Called");
        Context context = App.getContext();
        String threadId = P.getMsgThreadListApiLatestMsgThreadId(context);
        long lastMsgTime = P.getMsgThreadListApiLatestMsgTime(context, -1);
        if (!U.isEmpty(threadId) && lastMsgTime > 0) {
            getMsgThreadListAfterFromApi(threadId, lastMsgTime, 10);
        } else {
            getMsgThreadListLatest20FromApi();
        }
    }

    public void getMsgThreadListLatest20FromApi() {
        Lg.d(TAG, "Get MsgThread Latest 20 Msg");
        // Page size 10 goes in slot 1; the remaining slots of the five-element array stay null.
        Object[] params = new Object[5];
        params[0] = myUsername;
        params[1] = 10;
        messageThreadListApiRequest(Rester.API.GET_MESSAGE_THREAD_LIST, params);
    }

    public void getMsgThreadListAfterFromApi(String threadId, long lastMsgTime, int limit) {
        Lg.d(TAG, "Get MsgThread List After API called");
        Object[] params = new Object[5];
        params[0] = myUsername;
        // Cursor format is time, colon, thread id: time 5000 and thread "t9" give "5000:t9".
        params[1] = lastMsgTime + ":" + threadId;
        params[2] = limit;
        messageThreadListApiRequest(Rester.API.GET_MESSAGE_THREAD_LIST_AFTER, params);
    }

    //Get old Messages older to newest ...................
    public void getMsgThreadOldestLatestFromApi() {
        // Pages backward from the oldest bookmark; without a bookmark nothing is requested, unlike
        // the latest fetch, which falls back to a first page.
        Lg.d(TAG, "get Oldest API Method called");
        Context context = App.getContext();
        long lastMsgTime = P.getMsgThreadListApiOldestMsgTime(context, -1);
        String threadId = P.getMsgThreadListApiOldestMsgThreadId(context);
        Lg.d(TAG, "OldestMsgTime: " + lastMsgTime + " OldestMsgThreadId: " + threadId);
        if (!U.isEmpty(threadId) && lastMsgTime > 0) {
            getMsgThreadListBeforeFromApi(threadId, lastMsgTime, 10);
        } else {
            Lg.d(TAG, "Old Msg ThreadList Empty");
        }
    }

    public void getMsgThreadListBeforeFromApi(String threadId, long lastMsgTime, int limit) {
        Lg.d(TAG, "Get MsgThreadList Before api called");
        Object[] params = new Object[5];
        params[0] = myUsername;
        // Same time:threadId cursor as the forward request, sent to the before endpoint.
        params[1] = lastMsgTime + ":" + threadId;
        params[2] = limit;
        messageThreadListApiRequest(Rester.API.GET_MESSAGE_THREAD_LIST_BEFORE, params);
    }


    /**
     * Posts the cached message threads sorted by time; also stores them in the database if isDbStore is true.
     *
     * @param isDbStore
     */
    private void updateMessageThreadLiveData(boolean isDbStore) {
        // Copies the cache map into a fresh list on each call and orders it with TimeComparator.
        // An empty cache posts an empty list so observers clear their view. Database storing is
        // requested only from the REST handler, which passes true.
        Lg.d(TAG, "update Message Thread Live Data");
        if (!CacheManager.checkMsgThreadListIsEmpty()) {
            Lg.d(TAG, "Msg Thread List Cache Not Empty");
            List<MessageThread> msgThreadList = new ArrayList<>();
            Map<String, MessageThread> msgThreadCache = CacheManager.getMessageThreadList();
            for (Map.Entry<String, MessageThread> thread : msgThreadCache.entrySet()) {
                msgThreadList.add(thread.getValue());
            }
            Collections.sort(msgThreadList, new TimeComparator());
            mutableMessageThreadList.postValue(msgThreadList);
            if (isDbStore) {
                databaseManager.storeMessageThreadList(msgThreadList);
            }
        } else {
            Lg.d(TAG, "Msg Thread List Cache Empty");
            ArrayList<MessageThread> msgThreadList = new ArrayList<>();
            mutableMessageThreadList.postValue(msgThreadList);
        }

    }
    //////////////////End Msg Thread List....................................................................


    ///////////////////Group Thread List.............................................................

    // Get new Group Thread......

    public void getGroupThreadListLatestFromApi() {
        // Group counterpart of getMsgThreadListLatestFromApi, with its own bookmarks in P.
        Lg.d(TAG, "Group Thread Latest API Method Called");
        Context context = App.getContext();
        String threadId = P.getGroupThreadListApiLatestMsgThreadId(context);
        long lastMsgTime = P.getGroupThreadListApiLatestMsgTime(context, -1);
        if (!U.isEmpty(threadId) && lastMsgTime > 0) {
            getGroupThreadListAfterFromApi(threadId, lastMsgTime, 10);
        } else {
            getGroupThreadListLatest20FromApi();
        }
    }

    public void getGroupThreadListLatest20FromApi() {
        // Group requests put "group" in slot 1, shifting the rest: page size in slot 2 here,
        // cursor in slot 2 and limit in slot 3 for the after and before calls.
        Object[] params = new Object[5];
        params[0] = myUsername;
        params[1] = "group";
        params[2] = 10;
        groupThreadListApiRequest(Rester.API.GET_GROUP_THREAD_LIST, params);
    }

    public void getGroupThreadListAfterFromApi(String threadId, long lastMsgTime, int limit) {
        Object[] params = new Object[5];
        params[0] = myUsername;
        params[1] = "group";
        // Same time:threadId cursor format as the message-thread requests.
        params[2] = lastMsgTime + ":" + threadId;
        params[3] = limit;
        groupThreadListApiRequest(Rester.API.GET_GROUP_THREAD_LIST_AFTER, params);
    }

    //..........Old Thread

    public void getGroupThreadOldestLatestFromApi() {
        // Requests nothing when either oldest bookmark is unset.
        Lg.d(TAG, "getGroupThreadOldestLatestFromApi");
        Context context = App.getContext();
        long lastMsgTime = P.getGroupThreadListApiOldestMsgTime(context, -1);
        String threadId = P.getGroupThreadListApiOldestMsgThreadId(context);
        Lg.d(TAG, "OldestGroupMsgTime: " + lastMsgTime + " OldestGroupMsgThreadId: " + threadId);
        if (!U.isEmpty(threadId) && lastMsgTime > 0) {
            getGroupThreadListBeforeFromApi(threadId, lastMsgTime, 10);
        }

    }

    public void getGroupThreadListBeforeFromApi(String threadId, long lastMsgTime, int limit) {
        Object[] params = new Object[5];
        params[0] = myUsername;
        params[1] = "group";
        params[2] = lastMsgTime + ":" + threadId;
        params[3] = limit;
        groupThreadListApiRequest(Rester.API.GET_GROUP_THREAD_LIST_BEFORE, params);
    }

    /**
     * Same steps as updateMessageThreadLiveData, using TimeComparatorGroupThread and the group
     * table.
     */
    private void updateGroupThreadLiveData(boolean isDbStore) {
        Lg.d(TAG, "update Group Thread List Live Data");
        if (!CacheManager.checkGroupThreadListIsEmpty()) {
            Lg.d(TAG, "GroupThreadList cache Not Empty");
            List<GroupThread> groupThreadList = new ArrayList<>();
            Map<String, GroupThread> groupThreadCacheList = CacheManager.getGroupThreadList();
            for (Map.Entry<String, GroupThread> thread : groupThreadCacheList.entrySet()) {
                groupThreadList.add(thread.getValue());
            }
            Collections.sort(groupThreadList, new TimeComparatorGroupThread());
            mutableGroupThreadList.postValue(groupThreadList);
            if (isDbStore) {
                databaseManager.storeGroupThreadData(groupThreadList);
            }
        } else {
            Lg.d(TAG, "Group Thread List Empty");
            ArrayList<GroupThread> groupThreadList = new ArrayList<>();
            mutableGroupThreadList.postValue(groupThreadList);
        }
    }
    //////////////////End Group Thread List....................................................................

    public void getThreadId(Context context, String ajAuthToken, String username, GenericCallbacks callbacks) {
        // A thread id found in the user table is returned synchronously through callbacks;
        // otherwise the server is asked and the reply arrives later on the API callback. Context
        // and token are used only on the network path.
        String threadId = databaseManager.isThreadInUserTable(username);
        Lg.d(TAG, "threadId from database: " + threadId + " username: " + username);
        if (U.isEmpty(threadId)) {
            ThreadApis.getThreadId(context, ajAuthToken, username, new GenericCallbacks() {
                @Override
                public void onSuccess(Object... args) {
                    String threadId = (String) args[0];
                    // Saves the server's thread id against the username, passed as both name
                    // arguments, so the next call for this user is answered from the database.
                    databaseManager.setThreadIdInUserTable(username, username, threadId);
                    // Forwards the original reply arguments, so args[0] is the thread id in both
                    // paths.
                    callbacks.onSuccess(args);
                }

                @Override
                public void onError(String error) {
                    callbacks.onError(error);
                }
            });

        } else {
            callbacks.onSuccess(threadId);
        }
    }


    /**
     * On success args[0] is a map of thread id to thread and args[1] the user details. A non-empty
     * map has its users cached first, so the one-to-one name lookup below can find them; the
     * bookmarks are read once and then carried in locals so each thread compares against values
     * already moved in this loop.
     */
    private void messageThreadListApiRequest(final Rester.API api, final Object... params) {
        final Context context = App.getContext();
        ThreadApis.INSTANCE.messageThreadListRequest(context, api, params, myUsername, new GenericCallbacks() {
            @Override
            public void onSuccess(Object... args) {
                Map<String, MessageThread> messageThreadListMap = null;
                if (args[0] instanceof Map) {
                    messageThreadListMap = (Map<String, MessageThread>) args[0];
                }
                if (messageThreadListMap != null && !messageThreadListMap.isEmpty()) {
                    JSONObject userDetails = (JSONObject) args[1];
                    updateCacheUsersFromRest(userDetails);
                    long lastMsgTime = P.getMsgThreadListApiLatestMsgTime(context, -1);
                    String threadId = P.getMsgThreadListApiLatestMsgThreadId(context);
                    long oldestMsgTime = P.getMsgThreadListApiOldestMsgTime(context, -1);
                    String oldestMsgThreadId = P.getMsgThreadListApiOldestMsgThreadId(context);
                    Set<Map.Entry<String, MessageThread>> messageThreadComplete = messageThreadListMap.entrySet();
                    for (Map.Entry<String, MessageThread> messageThreadObj : messageThreadComplete) {
                        String threadIdReceived = messageThreadObj.getKey();
                        MessageThread messageThreadValue = messageThreadObj.getValue();
                        MessageThread messageThread = CacheManager.getMsgThreadCache(messageThreadValue.threadId);
                        String jaUserNames = messageThreadValue.getJaUserNamesStr();
                        String threadType = messageThreadValue.getThreadType();
                        long threadCreateTime = messageThreadValue.timeStamp;
                        // Only one-to-one threads get a name and picture from the other
                        // participant; other types keep the server's values.
                        switch (threadType) {
                            case "oneToOne":
                                try {
                                    JSONArray usernameJsonArray = new JSONArray(jaUserNames);
                                    String username = "";
                                    // Takes the last entry that is not myUsername, e.g.
                                    // ["me","bob"] gives "bob". If every entry is myUsername or
                                    // the array is empty, the name stays "" and that is what gets
                                    // looked up.
                                    for (int i = 0; i < usernameJsonArray.length(); i++) {
                                        String currentValue = usernameJsonArray.get(i).toString();
                                        if (!currentValue.equals(myUsername)) {
                                            username = currentValue;
                                        }
                                    }
                                    OiiUser oiiUser = CacheManager.getOiiUser(username);
                                    if (oiiUser != null) {
                                        messageThreadValue.setThreadName(oiiUser.getOiiName());
                                        messageThreadValue.setThreadImage(oiiUser.getPpUrlLarge());
                                    } else {
                                        // With no cached user, the raw username becomes the thread
                                        // name and the image is left as received.
                                        messageThreadValue.setThreadName(username);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        // The newest bookmark only moves forward. Starting from latest 100 and
                        // oldest 50, a page with times 120 and 40 ends at latest 120 and oldest
                        // 40.
                        if (lastMsgTime < threadCreateTime) {
                            P.setMsgThreadListApiLatestMsgTime(context, threadCreateTime);
                            P.setMsgThreadListApiLatestMsgThreadId(context, threadIdReceived);
                            lastMsgTime = threadCreateTime;
                        }
                        // A negative oldest time means no bookmark yet, so the first thread seen
                        // sets it.
                        if (oldestMsgTime > threadCreateTime || oldestMsgTime < 0) {
                            P.setMsgThreadListApiOldestMsgTime(context, threadCreateTime);
                            P.setMsgThreadListApiOldestMsgThreadId(context, threadIdReceived);
                            oldestMsgTime = threadCreateTime;
                        }

                        //set data in msgthread hash map
                        if (messageThread != null) {
                            // Replaces the cached thread only when the incoming copy is at least
                            // as new, so a later socket update is not overwritten by an older REST
                            // copy; equal times take the REST copy.
                            if (messageThread.timeStamp <= threadCreateTime) {
                                CacheManager.setMsgThreadCache(threadIdReceived, messageThreadValue);
                            }
                        } else {
                            CacheManager.setMsgThreadCache(threadIdReceived, messageThreadValue);
                        }
                    }

                }
                // Runs even when the page was empty, so the current cache is posted and written to
                // the database either way, and presence is then refreshed.
                updateMessageThreadLiveData(true);
                getPresentUsersFromApi();
            }

            @Override
            public void onError(String error) {
                Lg.e(TAG, "Got " + api + " error" + error);
            }
        });

    }

    /**
     * Unlike the message handler, user details from args[1] are applied before the map is checked,
     * so they are cached even for an empty page.
     */
    private void groupThreadListApiRequest(final Rester.API api, final Object... params) {
        final Context context = App.getContext();
        ThreadApis.INSTANCE.groupThreadListRequest(context, api, params, myUsername, new GenericCallbacks() {
            @Override
            public void onSuccess(Object... args) {
                Map<String, GroupThread> groupThreadListMap = null;
                if (args[0] instanceof Map) {
                    groupThreadListMap = (Map<String, GroupThread>) args[0];
                }
                JSONObject userDetails = (JSONObject) args[1];
                updateCacheUsersFromRest(userDetails);
                long lastMsgTime = P.getGroupThreadListApiLatestMsgTime(context, -1);
                long oldestMsgTime = P.getGroupThreadListApiOldestMsgTime(context, -1);
                if (groupThreadListMap != null && !groupThreadListMap.isEmpty()) {
                    Set<Map.Entry<String, GroupThread>> groupThreadComplete = groupThreadListMap.entrySet();
                    for (Map.Entry<String, GroupThread> groupThreadObj : groupThreadComplete) {
                        String threadId = groupThreadObj.getKey();
                        GroupThread groupThreadValue = groupThreadObj.getValue();
                        String groupThreadId = groupThreadValue.threadId;
                        long threadCreateTime = groupThreadValue.timeStamp;
                        // The cache is looked up and the bookmarks set with the thread's own
                        // threadId field, while the writes below use the map key.
                        GroupThread groupThread = CacheManager.getGroupThreadCache(groupThreadId);
                        if (lastMsgTime < threadCreateTime) {
                            P.setGroupThreadListApiLatestMsgTime(context, threadCreateTime);
                            P.setGroupThreadListApiLatestMsgThreadId(context, groupThreadId);
                            lastMsgTime = threadCreateTime;
                        }
                        if (oldestMsgTime > threadCreateTime || oldestMsgTime < 0) {
                            P.setGroupThreadListApiOldestMsgTime(context, threadCreateTime);
                            P.setGroupThreadListApiOldestMsgThreadId(context, groupThreadId);
                            oldestMsgTime = threadCreateTime;
                        }

                        // Same merge rule as one-to-one threads: keep the cached copy only when it
                        // is strictly newer.
                        if (groupThread != null) {
                            if (groupThread.timeStamp <= threadCreateTime) {
                                CacheManager.setGroupThreadListCache(threadId, groupThreadValue);
                            }
                        } else {
                            CacheManager.setGroupThreadListCache(threadId, groupThreadValue);
                        }
                    }
                }
                // Posts and stores the group list even when the page was empty.
                updateGroupThreadLiveData(true);
            }

            @Override
            public void onError(String error) {
                // Failures are only logged; bookmarks and cache stay as they were.
                Lg.d(TAG, "Got: " + api + "error" + error);
            }
        });

    }


    /**
     * Expects response[0] to hold a "data" object keyed by username with status and lastSeen for
     * each user. Each pair is written into the user cache, then the message threads are reposted
     * and the call history is signalled. A missing "data" object throws JSONException, which is
     * logged and skips both updates.
     */
    private void getPresentUsersFromApi() {
        ThreadApis.getPresentUsersFromApi(App.getContext(), new GenericCallbacks() {
            @Override
            public void onSuccess(Object... response) {
                try {
                    JSONObject object = (JSONObject) response[0];
                    Lg.d(TAG + "present response: ", object.toString());
                    object = object.getJSONObject("data");
                    Iterator<String> keys = object.keys();
                    String status;
                    String lastSeen;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject userObject = U.getJSONObjectJ(object, key);
                        status = U.getStringJ(userObject, "status");
                        lastSeen = U.getStringJ(userObject, "lastSeen");
                        Lg.d(TAG + "present", " api =  status: " + status + " lastSeen: " + lastSeen);
                        CacheManager.setOnlineStatusOnOiiUserCache(key, status, lastSeen);
                    }
                    updateMessageThreadLiveData(false);
                    setOnlineStatusChangedListener();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // Errors are only logged; cached statuses are left unchanged.
                Lg.d(TAG + "present", error);
            }
        });
    }


}
