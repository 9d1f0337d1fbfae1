/*
 * Runs the screen for one chat thread. It takes the thread id from the launching intent or asks
 * NavigationViewModel for it, shows cached or stored messages in a MsgAdapter-backed RecyclerView
 * and then pulls newer messages from the network. Outgoing text, sticker, location and file
 * messages are added to the list first and then sent through MessageService; the acknowledgement
 * overwrites the message's fields and hands it to ChatMessageViewModel. EventBus events, delivered
 * only between onStart and onStop, drive list refreshes, the loading bar, reconnect catch-up, the
 * active-call bar and the online-status subtitle. An input-status state keeps the soft keyboard,
 * the emoji panel and the sticker panel exclusive, and sizes the panel from a measured keyboard
 * height.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Address
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.afollestad.materialdialogs.folderselector.FileChooserDialog
import com.jalrilin.ducommcore.MessageService
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.db.Seen
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.helpers.ChatHelper
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.interfaces.StickerClicker
import com.jalrilin.ducommcore.model.GroupMember
import com.jalrilin.ducommcore.model.OiiUser.OnlineStatus
import com.jalrilin.ducommcore.model.Sticker
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.C.ChatActivityEventType
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.schibstedspain.leku.LocationPickerActivity
import com.sellaro.library.EmoEditText
import com.sellaro.library.EmoGridView
import com.sellaro.library.EmoPopup
import com.sellaro.library.emo.Emo

import io.codetail.animation.ViewAnimationUtils
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

import net.brivonor.dial.App
import net.brivonor.dial.R
import net.brivonor.dial.adapter.GroupMembersRvAdapter
import net.brivonor.dial.adapter.MsgAdapter
import net.brivonor.dial.apis.FileTransactor
import net.brivonor.dial.apis.StickerApis
import net.brivonor.dial.fragment.stickers.EmoPagerFrag
import net.brivonor.dial.fragment.stickers.StickerPagerFrag
import net.brivonor.dial.helpers.PermissionManager
import net.brivonor.dial.helpers.ThreadHelper
import net.brivonor.dial.utils.Utils
import net.brivonor.dial.viewmodel.ChatMessageViewModel
import net.brivonor.dial.viewmodel.NavigationViewModel
import net.brivonor.dial.viewmodel.StickerViewModel
import net.brivonor.dial.views.MaterialProgressDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the MsgAdapter listener, the sticker-click callback and the FileChooserDialog
 * callback, so the message adapter, the sticker fragments and the file chooser all report back
 * into this activity.
 */
class ChatActivity : BaseActivity(), MsgAdapter.MsgAdapterListener, StickerClicker, FileChooserDialog.FileCallback {


    /**
     * Created on first use in configStickerAdder, which initViews runs during onCreate. The
     * request-code 129 branch of onActivityResult reads it, and Kotlin throws if that happens
     * before it is set.
     */
    lateinit var stickerViewModel: StickerViewModel

    override fun getLayoutResId(): Int {
        return R.layout.activity_chat
    }

    /**
     * Scoped to this activity through ViewModelProviders in onCreate, but the message loading and
     * acknowledgement calls below use ChatMessageViewModel.getInstance() instead.
     */
    private var chatMessageViewModel: ChatMessageViewModel? = null

    /**
     * Taken from the "callee_username" extra. It keys the thread-id lookup in syncThreadId, the
     * block checks, unblocking, and the recipient argument of MessageService.sendMessage.
     */
    var calleeUsername: String? = null
    private var threadType: String? = null
    private var userStr: String? = null

    /**
     * Holds the text "null" until onCreate assigns P.getUserName(this). It is compared with Seen
     * usernames and becomes the sender of every outgoing message.
     */
    private var myUserName: String = "null"
    /**
     * threadTitle and threadSubtitle are filled lazily from the intent by getPageTitle and
     * getPageSubtitle. threadSubtitle doubles as the opponent's username when online status is
     * looked up or matched.
     */
    private var threadTitle = ""
    private var threadSubtitle = ""



    /**
     * Set by getMessage once the thread id is known. onResume puts it back into ChatHelper after
     * onPause cleared it, and mute, unmute and outgoing calls use it.
     */
    private var threadIdInstance: String? = null
    /**
     * Chooses which group menu resource onCreateOptionsMenu inflates. Thread details and the mute
     * and unmute callbacks update it, each followed by invalidateOptionsMenu.
     */
    var isMuted = false
    private var etMsg: EmoEditText? = null
    private var isVideoCall = false
    private var databaseManager: DatabaseManager? = null
    private lateinit var context: Context
    /**
     * getMessageFromDatabaseOrHashMap replaces this with the list object held by CacheManager for
     * the thread, so additions to that cached list show here without a copy.
     */
    var chatList: ArrayList<ChatMessage>? = ArrayList()

    var msgAdapter: MsgAdapter? = null

    /**
     * Parsed from users_str in getAllStringExtraData. The raw userStr is what gets passed on, to
     * RtcActivity and to the thread unread-count update after an acknowledgement.
     */
    private var jaUsers: JSONArray? = null
    private var jaUsersFromThreadDetails: String? = null
    private var mProgressView: View? = null
    /**
     * maxHeight and minHeight are the largest and smallest laid-out heights of rvMsg seen so far.
     * Their difference is the keyboard-height estimate in trackKeyboardHeight: for example 1600 px
     * without the keyboard and 900 px with it gives 700.
     */
    private var maxHeight = -1
    private var minHeight = Int.MAX_VALUE

    /**
     * Current input mode. setInputStatus, the focus listener and the keyboard callbacks write it;
     * the emoji button and onBackPressed read it.
     */
    private var curInputStatus = InputStatus.NONE

    /**
     * NONE means nothing is open, KEYBOARD means the soft keyboard, and EMO or STICKER means the
     * matching fragment sits in flResoFragHolder inside the visible flEmoHolder.
     */
    enum class InputStatus {
        NONE, KEYBOARD, EMO, STICKER
    }

    /*onBackspaceClickListener for EmoPopup*/
    private val emoBackspaceClickListener = EmoPopup.OnEmoBackspaceClickListener {
        // Backspace from the emoji panel sends a synthetic DEL key-down event to etMsg, so the
        // field deletes exactly as it would for a soft-keyboard backspace. Only ACTION_DOWN is
        // sent, with the soft-keyboard and keep-touch-mode flags.
        etMsg!!.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE))
    }

    private var toScrollToEnd = true

    /**
     * The "name" extra wins. Otherwise the cached threadTitle is used, and when U.isEmpty holds
     * for that too, it is filled once from the "threadTitle" extra (or "" when that extra is
     * absent) so later calls reuse it. setThreadTitle can later replace the cached value.
     */
    override fun getPageTitle(): String? {
        var titleText = intent.getStringExtra("name")
        if (U.isEmpty(titleText)) {
            if (U.isEmpty(threadTitle)) {
                threadTitle = intent.getStringExtra("threadTitle") ?: ""
                titleText = threadTitle
            } else {
                titleText = threadTitle
            }
        }
        return titleText
    }

    /**
     * Same caching as getPageTitle, from the "threadSubtitle" extra. Because this value is also
     * used as a username for presence lookups, changing what fills it changes which user's status
     * is shown.
     */
    override fun getPageSubtitle(): String {
        return if (U.isEmpty(threadSubtitle)) {
            threadSubtitle = intent.getStringExtra("threadSubtitle") ?: ""
            threadSubtitle
        } else {
            threadSubtitle
        }
    }

    /**
     * The order matters. databaseManager must exist before getAllStringExtraData, which uses it
     * for push and call-history launches. threadType and calleeUsername must be read before
     * initializeActiveCall and syncThreadId use them, and the call extras are handled last, once
     * the thread has been resolved or requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context, not the activity, is kept for database, network-check, toast
        // and API calls, so those uses do not hold this activity.
        context = applicationContext
        // The companion flag is shared by every instance. handleInvalidUser checks it before
        // posting work.
        isActivityAlive = true
        mProgressView = findViewById(R.id.chat_loading_progress)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        databaseManager = DatabaseManager.getInstance(this.context)
        chatMessageViewModel = ViewModelProviders.of(this).get(ChatMessageViewModel::class.java)
        myUserName = P.getUserName(this)
        getAllStringExtraData()
        initializeActiveCall(threadType)
        syncThreadId()
        initViews()
        // When both the "audio" and "video" extras are true, only the audio call starts.
        if (intent.hasExtra("audio") && intent.getBooleanExtra("audio", false)) {
            createAudioCall()
        } else if (intent.hasExtra("video") && intent.getBooleanExtra("video", false)) {
            createVideoCall()
        }
    }

    /**
     * Values from the new intent are only logged. setIntent is not called, so getIntent() keeps
     * returning the original intent and the screen stays on its current thread.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val threadId = intent?.getStringExtra("threadId")
        val threadType = intent?.getStringExtra("threadType")
        val calleeUsername = intent?.getStringExtra("callee_username")
        val userStr = intent?.getStringExtra("users_str")
        Lg.d(TAG, "On New Intent: threadID: $threadId, threadType: $threadType calleeUsername: $calleeUsername userStr: $userStr")
    }

    /**
     * createAudioCall and createVideoCall only set isVideoCall; onCreateCall reads it when it
     * builds the RtcActivity intent.
     */
    private fun createAudioCall() {
        isVideoCall = false
        onCreateCall()
    }

    private fun createVideoCall() {
        isVideoCall = true
        onCreateCall()
    }

    /**
     * EventBus calls this on a background thread. Any UI work therefore goes through runOnUiThread
     * or through notifyDataSetChanged, which posts its own Runnable.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ChatActivityEvent) {
        Lg.d(TAG, event.type.toString() + " Event Got")
        when (event.type) {
            ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE -> {
                // The event object is the scroll-to-last flag. insertPosition -1 asks
                // notifyDataSetChanged for a full refresh; 0 or more refreshes that single item.
                var needScrollToLast = event.`object` as Boolean
                notifyDataSetChanged(true, event.insertPosition, needScrollToLast)
            }
            ChatActivityEventType.ON_LOADING -> {
                val show = event.`object` as Boolean
                val threadId = event.threadId
                Lg.d(TAG, " Loading progress: " + show + " threadId: " + threadId + " ChatActivityThreadId: " + ChatHelper.getChatActivityThreadId() + " ")
                // Loading updates for any thread other than the one ChatHelper holds are dropped;
                // this includes all of them while paused, because onPause stores "null".
                if (threadId == ChatHelper.getChatActivityThreadId()) {
                    runOnUiThread {
                        Lg.d(TAG, "Show progress: ")
                        progressBarControl(show)
                    }
                }
            }
            ChatActivityEventType.OPEN_THREAD_MSG_RECEIVED_TONE -> playMsgReceivedTone()
            ChatActivityEventType.ON_RECONNECT -> {
                val threadId = event.`object` as String
                // Reconnect catch-up is skipped when no thread is set, and also when the current
                // thread has no last-pull record in CacheManager.
                if (U.isEmpty(ChatHelper.getChatActivityThreadId())) {
                    return
                }
                if (threadId == ChatHelper.getChatActivityThreadId()) {
                    var lpt = CacheManager.getLastPullTime(threadId)
                    if (lpt != null) {
                        val timeStamp = lpt.timeStamp
                        val sender: String = lpt.sender
                        val sequenceId = lpt.sequenceId
                        // Asks for messages after the stored pull point. The timestamp, sender and
                        // sequenceId together mark the last message already pulled.
                        ChatMessageViewModel.getInstance().getMessageByAfterTime(threadId, timeStamp, sender, sequenceId, this, myUserName)
                    }
                }
                Lg.d(TAG, "Reconnected  Load AfterMessage")
            }
            ChatActivityEventType.REMOVE_ACTIVE_CALL_BAR -> {
                Lg.d(TAG, "End CallGet")
                val threadId = event.`object` as String
                // The call bar is hidden only when the ended call's id equals the one this screen
                // is showing; events for other calls leave it alone.
                if (activeCallIdMain == threadId) {
                    hideActiveCallBar()
                }
            }
            ChatActivityEventType.ONLINE_STATUS -> updateOnlineStatusFromSocket(event.`object` as JSONObject)
            ChatActivityEventType.CLOSE_CHAT_ACTIVITY -> finish()
            ChatActivityEventType.ON_ERROR -> Lg.d(TAG, "Error")
            else -> {
            }
        }
    }



    /**
     * A presence update is applied only when its username equals threadSubtitle, which holds the
     * opponent's username in a one-to-one thread. Updates for anyone else are only logged.
     */
    private fun updateOnlineStatusFromSocket(response: JSONObject) {
        Lg.d(TAG, response.toString())
        val username = response.getString("username")
        val status = response.getString("status")
        if (threadSubtitle == username) {
            updateOnlineStatusOnUi(response)

        }
    }

    /**
     * Maps the status text: "inApp" gives IN_APP and "reachable" gives REACHABLE, both reading
     * "lastSeen". Any other value leaves OFFLINE with an empty lastSeen. org.json's getString
     * throws JSONException when the key is missing.
     */
    private fun updateOnlineStatusOnUi(response: JSONObject) {
        var status: OnlineStatus = OnlineStatus.OFFLINE
        var lastSeen = ""
        when (response.getString("status")) {
            "inApp" -> {
                lastSeen = response.getString("lastSeen")
                status = OnlineStatus.IN_APP
            }
            "reachable" -> {
                lastSeen = response.getString("lastSeen")
                status = OnlineStatus.REACHABLE
            }
            "offline" -> status = OnlineStatus.OFFLINE
        }
        // This can be reached from the background event thread, so the action-bar change is posted
        // to the UI thread.
        runOnUiThread {
            setOnlineStatusSubTitle(status, lastSeen)
        }
    }

    /**
     * A new MediaPlayer is created for every tone and releases itself in its completion listener,
     * so overlapping tones each own their player.
     */
    private fun playMsgReceivedTone() {
        val mp = MediaPlayer.create(applicationContext, R.raw.definite)
        mp.isLooping = false
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    /**
     * Records the thread id from the intent in ChatHelper, or the text "null" when the extra is
     * absent. It then reads threadType, calleeUsername and users_str. A users_str that cannot be
     * parsed only prints the JSONException and leaves jaUsers null.
     */
    private fun getAllStringExtraData() {
        val openChatActivityFromPush = intent.getBooleanExtra("openChatActivityFromPush", false)
        val openChatActivityFromCallHistory = intent.getBooleanExtra("openChatActivityFromCallHistory", false)
        val thread = intent.getStringExtra("threadId") ?: "null"
        ChatHelper.setChatActivityThreadId(thread)
        // Push and call-history launches must find the thread in the local database. When it is
        // missing, the screen passes the text "You already left from this group" to
        // D.showToastShort and calls finish(). finish() does not return from onCreate, so the
        // remaining setup still runs.
        if (openChatActivityFromPush || openChatActivityFromCallHistory) {
            val  unblockedThread= databaseManager!!.getMessageThread(thread)
            if (unblockedThread == null) {
                Lg.d(TAG, "Msg Thread in Db: null")
                D.showToastShort(context, "You already left from this group")
                finish()
            } else {
                Lg.d(TAG, "Msg Thread in Db: $unblockedThread")
            }
        }
        threadType = intent.getStringExtra("threadType")
        calleeUsername = intent.getStringExtra("callee_username")
        userStr = intent.getStringExtra("users_str")
        try {
            jaUsers = JSONArray(userStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * When ChatHelper already holds a thread id, messages load at once. Otherwise
     * NavigationViewModel resolves the one-to-one thread for myUserName and calleeUsername, stores
     * it in the user table and marks the thread type "oneToOne". An error ends in
     * handleInvalidUser(), which finishes the activity.
     */
    private fun syncThreadId() {
        if (U.notEmpty(ChatHelper.getChatActivityThreadId())) {
            Lg.d(TAG, "ThreadId got from parent activity")
            getMessage(ChatHelper.getChatActivityThreadId())
        } else {
            NavigationViewModel.getInstance().getThreadId(this, myUserName, calleeUsername, object : GenericCallbacks {
                override fun onSuccess(vararg objects: Any) {
                    val threadId = objects[0] as String
                    Lg.d(TAG, "ThreadId got : $threadId")
                    databaseManager!!.setThreadIdInUserTable(calleeUsername, calleeUsername, threadId)
                    threadType = "oneToOne"
                    getMessage(threadId)
                }

                override fun onError(errorMsg: String) {
                    handleInvalidUser()
                }
            })
        }
    }

    /**
     * Loads one thread. It stores the id, checks blocking for one-to-one threads, requests thread
     * details, applies cached presence and computes last-seen data. It then shows local messages
     * and, when online, pulls either the latest 20 messages or everything after the last pull
     * point.
     */
    private fun getMessage(threadId: String) {
        ChatHelper.setChatActivityThreadId(threadId)
        threadIdInstance = threadId
        // The comparison is case-sensitive, so only the exact text "oneToOne" triggers the block
        // check.
        if (threadType.equals("oneToOne", ignoreCase = false)) {
            getBlockDetails(myUserName, calleeUsername)
        }
        // Thread details arrive as a positional array: [1] title, [5] muted flag, [6] may-post
        // flag, [7] active call id. Other callers read [3] as the members' JSON array. A false [6]
        // clears canPostMsgFlag, and nothing in this callback sets it back to true.
        getThreadDetails(threadId, true, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                if (U.notEmpty(objects[1] as String)) setThreadTitle(objects[1] as String)
                isMuted = objects[5] as Boolean
                invalidateOptionsMenu()
                if (!(objects[6] as Boolean)) canPostMsgFlag = false
                if (U.notEmpty(objects[7] as String)) showActiveCallBar(objects[7] as String)
            }

            override fun onError(errorMsg: String) {
            }
        })
        setOnlineStatusFromCache()
        var lastSeenData = 0L
        var lastSeenUserName = "null"
        // After the loop, lastSeenUserName is the username of the last record and lastSeenData is
        // the time of the last record not sent by myUserName. For example, records (bob, 100) then
        // (me, 200) give "me" and 100; if every record is mine, the time stays 0.
        val oldLastSeenData = databaseManager!!.findLastSeen(threadId)
        if (oldLastSeenData != null) {
            if (oldLastSeenData.isNotEmpty()) {
                for (seen in oldLastSeenData) {
                    lastSeenUserName = seen.username
                    Lg.d(TAG, "Seen by " + lastSeenUserName + " seenAt: " + seen.time)
                    if (lastSeenUserName != myUserName) {
                        lastSeenData = seen.time
                    }
                }
                Lg.d(TAG, "Size: " + oldLastSeenData.size + " Last Seen time: " + lastSeenData)
            } else {
                Lg.d(TAG, "Last seen data base is empty for threadId : $threadId")
            }
        }

        if (!U.isEmpty(myUserName)) {
            if (myUserName != "") {
                // The unread count is reset before messages are shown, so the thread list no
                // longer counts this thread's messages as unread.
                databaseManager!!.threadUnreadMakeZero(threadId)
                // oldLastSeenData is asserted non-null here, so findLastSeen must return a list,
                // even an empty one, for this thread.
                getMessageFromDatabaseOrHashMap(threadId, oldLastSeenData!!, lastSeenData, lastSeenUserName)
                if (U.isNetworkConnected(context)) {
                    // With no last-pull record the latest 20 messages are fetched, and on success
                    // the list is rebuilt from the now-filled cache. With a record, only newer
                    // messages are requested, and a missing timestamp becomes the current time.
                    // Offline, the thread is only marked read.
                    if (CacheManager.getLastPullTime(threadId) == null) {
                        Lg.d(TAG, "lastApiRequestMsgTime is null")
                        ChatMessageViewModel.getInstance().getMessageByLast20(threadId, myUserName, this, object : GenericCallbacks {
                            override fun onSuccess(vararg objects: Any) {
                                getMessageFromDatabaseOrHashMap(threadId, oldLastSeenData, lastSeenData, lastSeenUserName)
                            }

                            override fun onError(errorMsg: String) {

                            }
                        })
                    } else {
                        val lpt = CacheManager.getLastPullTime(threadId)
                        val timeStamp = lpt?.timeStamp
                        val sender = lpt?.sender
                        val sequenceId = lpt?.sequenceId
                        ChatMessageViewModel.getInstance().getMessageByAfterTime(threadId, timeStamp ?: System.currentTimeMillis(), sender!!, sequenceId!!, this, myUserName)
                    }
                } else {
                    ChatMessageViewModel.getInstance().updateReadMessage(threadId)
                }

            } else {
                Lg.d(TAG, "myUserName is Empty")
            }

        } else {
            Lg.d(TAG, "myUserName is null")
        }
    }

    /**
     * Forwards to ThreadApis.getThreadDetails and passes the success values through unchanged with
     * the spread operator, so callers index the same positional array.
     */
    private fun getThreadDetails(threadId: String, isCheckAck: Boolean, callbacks: GenericCallbacks) {
        Lg.d(TAG, "ThreadDetails Called $threadId")
        ThreadApis.getThreadDetails(context, threadId, isCheckAck, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                callbacks.onSuccess(*objects)
            }

            override fun onError(errorMsg: String) {
                callbacks.onError(errorMsg)
            }
        })
    }

    /**
     * A null blockUser skips both checks. The local block table sets isBlocked at once and, when
     * blocked, disables sending and shows the blocked indicators on the UI thread. The server
     * check then follows through BlockDetailsCallback.
     */
    private fun getBlockDetails(myUser: String, blockUser: String?) {
        Lg.d(TAG, "getBlock Details Call: myUsername: " + myUser + " blockUsername: " + blockUser + " ")
        if (blockUser == null) {
            Lg.d(TAG, "getBlockDetails return")
            return
        }
        // A fresh DatabaseManager is built for this lookup instead of the instance kept in
        // databaseManager.
        val db = DatabaseManager(this)
        isBlocked = db.isUsernameIsBlocked(blockUser) != null

        if (isBlocked) {
            runOnUiThread {
                canPostMsgFlag = false
                findViewById<ImageView>(R.id.ivSendMsg).setImageResource(R.drawable.ic_send_gray_24dp)
                findViewById<ImageView>(R.id.ivOptionsMsg).visibility = View.GONE
                findViewById<TextView>(R.id.tvUserBlocked).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivUserBlocked).visibility = View.VISIBLE
            }
        }
        Lg.d(TAG, "BlockDetails myUsername : $myUser ")
        ThreadApis.getBlockDetails(this, myUser, blockUser, BlockDetailsCallback(this))
    }

    /**
     * On a cache miss, every stored message for the thread is loaded and put into CacheManager.
     * chatList then points at the cached list, the seen state is applied, and the RecyclerView is
     * built again over it.
     */
    private fun getMessageFromDatabaseOrHashMap(threadId: String, lastSeenChatMessage: List<Seen>, lastSeenTimeStamp: Long, lastSeenUserName: String) {
        val oldMap = CacheManager.getChatMessageCache(threadId)
        val chatMessageListFromDatabase = ArrayList<ChatMessage>()
        if (oldMap == null) {
            val oldData = databaseManager!!.loadAllMessage(threadId)
            chatMessageListFromDatabase.addAll(oldData)
            Lg.d(TAG, "Database total item: " + chatMessageListFromDatabase.size)
            CacheManager.setChatMessageCache(threadId, chatMessageListFromDatabase)
        }
        chatList = CacheManager.getChatMessageCache(threadId)
        Lg.d(TAG, "chatlist size " + chatList?.size)
        ChatHelper.updateMessageSeen(threadId, lastSeenChatMessage, myUserName, false)
        setRecyclerView(myUserName, lastSeenTimeStamp, threadId, threadType)
    }

    /**
     * Wires the input bar. The stored keyboard height sizes the emoji panel before any
     * measurement, etMsg must be found before trackKeyboardHeight and the focus listener use it,
     * and the sticker observer is set up last.
     */
    private fun initViews() {
        attachKeyboardListeners()
        setEmoHeight(P.getKeyboardHeight(this))
        etMsg = findViewById(R.id.etEnterMsg)
        trackKeyboardHeight()

        findViewById<View>(R.id.ivEmoMsg).setOnClickListener {
            // The emoji button opens the emoji panel when neither panel is showing; when either
            // panel is showing it switches back to the keyboard.
            setInputStatus(if (curInputStatus != InputStatus.EMO && curInputStatus != InputStatus.STICKER) InputStatus.EMO else InputStatus.KEYBOARD)
        }

        findViewById<View>(R.id.ivOptionsMsg).setOnClickListener { toggleMsgOptions() }

        findViewById<View>(R.id.ivSendMsg).setOnClickListener {
            // Group and other non-one-to-one threads can always post. A one-to-one thread needs
            // canPostMsgFlag true and isBlocked false, and otherwise the unblock prompt appears.
            val canPost = !threadType.equals("oneToOne", ignoreCase = false) || (canPostMsgFlag && !isBlocked)
            if (canPost) {
                sendMsg(ChatHelper.getChatActivityThreadId())
            } else {
                handleBlockedUser()
            }
        }

        findViewById<View>(R.id.ivUserBlocked).setOnClickListener { handleBlockedUser() }

        findViewById<View>(R.id.ivFileAddMsg).setOnClickListener {
            pickFile()
        }

        findViewById<View>(R.id.ivGalleryMsg).setOnClickListener {
            takePic(false)
        }

        findViewById<View>(R.id.ivCamMsg).setOnClickListener {
            takePic(true)
        }

        findViewById<View>(R.id.ivAudioMsg).setOnClickListener {
            pickAudio()
        }

        findViewById<View>(R.id.ivLocationMsg).setOnClickListener {
            // The thread id is saved in a companion field before the picker opens. onPause sets
            // ChatHelper's id to "null", and onActivityResult runs before onResume restores it, so
            // the location result would otherwise have no thread. Request code 121 matches the
            // location branch of onActivityResult.
            threadIdForLocation = ChatHelper.getChatActivityThreadId()
            Lg.d(TAG, "TheadId for Location: $threadIdForLocation")
            val builder = LocationPickerActivity.Builder().withVoiceSearchHidden().withUnnamedRoadHidden()
            val intent = builder.build(applicationContext)
            intent.putExtra("test", "this is a test")
            startActivityForResult(intent, 121)
        }


        // A tap in the message box ends any contextual action mode the adapter has open.
        findViewById<View>(R.id.etEnterMsg).setOnClickListener { msgAdapter?.actionMode?.finish() }



        // Gaining focus means the keyboard is taking over: the emoji or sticker panel is hidden,
        // its button icon is reset and curInputStatus becomes KEYBOARD. Every focus change also
        // re-measures the list for the keyboard height.
        etMsg!!.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
            msgAdapter?.actionMode?.finish()
            trackKeyboardHeight()
            if (hasFocus) {
                curInputStatus = InputStatus.KEYBOARD
                if (findViewById<View>(R.id.flEmoHolder).visibility != View.GONE) {
                    findViewById<View>(R.id.flEmoHolder).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivEmoMsg).setImageResource(R.drawable.ic_emo)

                }
            }
        }
        configStickerAdder()
    }


    /**
     * trim here drops every leading and trailing character at or below a space, including control
     * characters. Input that is only whitespace just clears the box and nothing is sent.
     */
    private fun sendMsg(threadId: String) {
        val message = etMsg!!.text.toString().trim { it <= ' ' }
        if (message.isEmpty()) {
            etMsg!!.setText("")
        } else {
            sendMsg(threadId, message, "text")
        }
    }

    /**
     * Builds an outgoing ChatMessage stamped with the current time and myUserName; refId defaults
     * to U.randomString(5). Only "text" messages clear the input box, and empty content returns
     * before anything is built.
     */
    private fun sendMsg(threadId: String, content: String, type: String,
                        refId: String = U.randomString(5)) {
        Lg.d(TAG, "sendMsg() ThreadID: $threadId")
        if (U.notEmpty(type) && type == "text") {
            etMsg!!.setText("")
        }
        if (U.isEmpty(content)) {
            return
        }
        val timeStamp = System.currentTimeMillis()
        val msg = ChatMessage(threadId, timeStamp, myUserName, content, -1L, "null", -1, type, refId, true, false)
        sendMsg(msg)
    }

    /**
     * Adds a single message to the adapter and refreshes it; file uploads pass isSendSingleMsg
     * false because uploadFile already added them. The send goes through MessageService, and the
     * acknowledgement overwrites the message's thread, time, sender, type, content and sequence
     * id, stores it and updates the thread summary.
     */
    private fun sendMsg(sendAbleMsg: ChatMessage, isSendSingleMsg: Boolean = true) {
        // An open attachment-options panel is closed first, so sending from the panel hides it.
        if (findViewById<View>(R.id.clOptionsMsg) != null && findViewById<View>(R.id.clOptionsMsg).visibility == View.VISIBLE) {
            toggleMsgOptions()
        }
        if (isSendSingleMsg) {
            msgAdapter!!.add(sendAbleMsg)
            // With, say, 5 items, position 3 is refreshed before the full refresh and scroll to
            // the end; lists of 2 or fewer items skip that single-item refresh.
            if (chatList!!.isNotEmpty()) {
                val totalItem = chatList!!.size
                if (totalItem > 2) {
                    notifyDataSetChanged(true, totalItem - 2, false)
                }
            }
            notifyDataSetChanged(true, -1, true)
        }
        // A missing thread type or thread id triggers a retry of syncThreadId. The message is
        // already in the list at that point and is not sent from here.
        if (U.isEmpty(threadType)) {
            handleInvalidUser(true)
            return
        }
        // The message's own thread id is used first, falling back to ChatHelper's current id; a
        // location message therefore keeps the thread it was picked for.
        var threadId = sendAbleMsg.threadId
        threadId = if (U.isEmpty(threadId)) {
            ChatHelper.getChatActivityThreadId()
        } else {
            sendAbleMsg.threadId
        }
        if (U.isEmpty(threadId)) {
            handleInvalidUser(true)
            return
        }
        try {
            val chatObject = JSONObject()
            chatObject.put("threadId", threadId)
            chatObject.put("sender", myUserName)
            chatObject.put("type", sendAbleMsg.type)
            chatObject.put("content", sendAbleMsg.content)

            MessageService.getInstance().sendMessage(calleeUsername, chatObject, sendAbleMsg.time, sendAbleMsg.referenceId, threadType, object : GenericCallbacks {
                override fun onSuccess(vararg objects: Any) {
                    val joAck = objects[0] as JSONObject
                    Lg.d(TAG, "ACK: $joAck")
                    try {
                        sendAbleMsg.setReferenceId(joAck.getString("referenceId"))
                        sendAbleMsg.threadId = U.getStringJ(joAck, "threadId")
                        sendAbleMsg.time = U.getLongJ(joAck, "time")
                        sendAbleMsg.sender = U.getStringJ(joAck, "sender")
                        sendAbleMsg.type = U.getStringJ(joAck, "type")
                        sendAbleMsg.content = U.getStringJ(joAck, "content")
                        sendAbleMsg.sequenceId = U.getLongJ(joAck, "sequenceId")
                        sendAbleMsg.ack = true
                        sendAbleMsg.progress = -1
                        // An acknowledgement that parses ends with status 1; a JSONException while
                        // parsing it, like onError, ends with status 5 and ack false. finally
                        // makes sure the view model sees the message in every case.
                        sendAbleMsg.setStatus(1)
                        databaseManager!!.insertChatMessage(sendAbleMsg)
                        databaseManager!!.updateMessageThreadUnreadCount(sendAbleMsg.threadId, threadType, "null", 0,
                                sendAbleMsg.content, sendAbleMsg.type, sendAbleMsg.sequenceId, sendAbleMsg.timeStamp, userStr)
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                        sendAbleMsg.ack = false
                        sendAbleMsg.progress = -1
                        sendAbleMsg.setStatus(5)
                    } finally {
                        ChatMessageViewModel.getInstance().updateMessageWhenGetAck(sendAbleMsg, ChatHelper.getChatActivityThreadId())
                    }
                }

                override fun onError(errorMsg: String) {
                    Lg.d(TAG, "Error: $errorMsg")
                    sendAbleMsg.ack = false
                    sendAbleMsg.progress = -1
                    sendAbleMsg.setStatus(5)
                    ChatMessageViewModel.getInstance().updateMessageWhenGetAck(sendAbleMsg, ChatHelper.getChatActivityThreadId())
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts or joins a call. It requests camera and microphone with code 101, and
     * onRequestPermissionsResult calls this method again once all are granted. It then needs a
     * thread type and an idle phone state, builds the RtcActivity intent and starts it.
     */
    private fun onCreateCall() {
        val permsList: MutableList<Pair<String, String>> = ArrayList()
        permsList.add(Pair.create(Manifest.permission.CAMERA, "camera to capture your video"))
        permsList.add(Pair.create(Manifest.permission.RECORD_AUDIO, "audio-recorder to send your voice"))
        val granted = PermissionManager.requestMultiPermission(this, permsList, 101)
        if (!granted) {
            Lg.d(TAG, "Permission Need")
            return
        }
        if (U.isEmpty(threadType)) {
            handleInvalidUser(true)
            return
        }
        // If the stored phone-call state is anything other than "gsmIdle", a dialog is shown whose
        // positive action only resets the state to "gsmIdle". The call itself is not started, so
        // the user has to start it again.
        if (P.getGsmCallState(context) != "gsmIdle") {
            D.showDialog(this, getString(R.string.ongoing_gsm_call_dialog_title_str),
                    getString(R.string.ongoing_gsm_call_dialog_msg_str), null,
                    getString(R.string.ongoing_gsm_call_dialog_positive_btn_str), "Cancel",
                    object : D.DialogActor {
                        override fun onAction(dialog: Dialog) {
                            P.setGsmCallState(context, "gsmIdle")
                        }
                    })
            return
        }
        // Group calls carry the thread title as "name", or a default group label when the title is
        // empty; other threads send the text "null".
        var groupName = "null"
        if (threadType == "group") {
            groupName = if (U.isEmpty(threadTitle)) {
                "Dial " + getString(R.string.group)
            } else {
                threadTitle
            }
        }
        val context = this
        val callerDisplayName = P.getDisplayName(context)
        val activityIntent = Intent(context, RtcActivity::class.java)
        activityIntent.putExtra("threadId", threadIdInstance)
        activityIntent.putExtra("threadType", threadType)
        activityIntent.putExtra("name", groupName)
        activityIntent.putExtra("callerUsername", myUserName)
        activityIntent.putExtra("caller_name", if (U.isEmpty(callerDisplayName)) myUserName else callerDisplayName)
        activityIntent.putExtra("callee_username", calleeUsername)
        // The callee name prefers the page title and uses calleeUsername only when the title is
        // null.
        activityIntent.putExtra("callee_name", pageTitle ?: calleeUsername)
        activityIntent.putExtra("users_str", userStr)
        activityIntent.putExtra("caller_pic_key", "")
        // When U.isEmpty holds for activeCallIdMain the call goes out as "call_OUT" with the
        // chosen video flag. Otherwise it joins the active call as "call_IN" with that callId and
        // always sets video.
        if (U.isEmpty(activeCallIdMain)) {
            activityIntent.putExtra("call_IO", "call_OUT")
            activityIntent.putExtra("isVideoCall", isVideoCall)
        } else {
            activityIntent.putExtra("call_IO", "call_IN")
            activityIntent.putExtra("callId", activeCallIdMain)
            activityIntent.putExtra("isVideoCall", true)
        }
        startActivity(activityIntent)
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so events posted while the screen is stopped never
        // reach this instance.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // cleanHashMap only resets ChatHelper's thread id to "null"; the message caches stay
        // filled for the next time the thread is opened.
        cleanHashMap()
        isActivityAlive = false
        Lg.d(TAG, "Chat Activity destroyed Count: ")
    }

    override fun onPause() {
        super.onPause()
        // While paused, ChatHelper holds "null", so loading and reconnect events for this thread
        // are ignored until onResume puts threadIdInstance back.
        ChatHelper.setChatActivityThreadId("null")
        isOnPause = true
        isActivityAlive = false
        Lg.d(TAG, "OnPause")

    }

    override fun onResume() {
        super.onResume()
        isActivityAlive = true
        // apply runs only when a thread id was resolved earlier, so a screen still waiting for
        // syncThreadId keeps the "null" id set by onPause.
        threadIdInstance?.apply {
            ChatHelper.setChatActivityThreadId(this)
            isOnPause = false
        }
        setOnlineStatusFromCache()
        // Refreshes presence and the whole list on every resume and scrolls to the newest message,
        // so messages that arrived while paused show up.
        notifyDataSetChanged(true, -1, true)
        Lg.d(TAG, "OnResume -> " + ChatHelper.getChatActivityThreadId())
    }

    /**
     * Builds a new adapter and layout manager on every call, with the scroll listener that pages
     * in older messages; the list then scrolls to the last item.
     */
    private fun setRecyclerView(myUserName: String?, lastSeenTimeStamp: Long, threadId: String, threadType: String?) {
        // A null threadType is passed as the text "null". The task is given this activity as
        // context, as the owning activity and as the listener.
        runOnUiThread(SetRecyclerViewTask(this, this, myUserName, lastSeenTimeStamp, this, threadType ?: "null", threadId))
    }

    /**
     * Refreshes the list on the UI thread when ChatHelper holds a thread id. A position of 0 or
     * more refreshes that item and -1 refreshes everything. With a null adapter the whole Runnable
     * returns, so no scroll happens either.
     */
    fun notifyDataSetChanged(shouldNotify: Boolean, position: Int, isScrollToLast: Boolean) {
        if (U.notEmpty(ChatHelper.getChatActivityThreadId())) {
            runOnUiThread(Runnable {
                if (shouldNotify) {
                    if (msgAdapter == null) {
                        return@Runnable
                    }
                    if (position > -1) {
                        msgAdapter!!.notifyItemChanged(position)
                    } else {
                        msgAdapter!!.notifyDataSetChanged()
                    }
                }
                if (isScrollToLast) {
                    try {
                        // The adapter count is used first and chatList's size only when there is
                        // no adapter; 10 items scroll to position 9. Exceptions from the scroll
                        // are caught and printed.
                        val adapterCount = findViewById<RecyclerView>(R.id.rvMsg).adapter?.itemCount
                                ?: chatList!!.size
                        val lastItem = adapterCount - 1
                        findViewById<RecyclerView>(R.id.rvMsg).scrollToPosition(lastItem)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                Lg.d(TAG, "chatList!!.size " + chatList?.size)
                Lg.d(TAG, "rvMsg.adapter?.itemCount  " + findViewById<RecyclerView>(R.id.rvMsg).adapter?.itemCount)
            })
        }
    }

    /**
     * Touches a view directly, so callers must already be on the UI thread; the ON_LOADING handler
     * wraps it in runOnUiThread for that reason.
     */
    private fun progressBarControl(onloadingShow: Boolean) {
        mProgressView!!.visibility = if (onloadingShow) View.VISIBLE else View.GONE
    }

    /**
     * Dispatches on request code. 10 handles a picked file, 171 is the GetPic result carrying
     * TEMP_PIC_PATH, 129 re-posts a copy of the sticker pack list, and 121 is the location picker.
     * 179 is consumed without action, and every other code goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && resultData != null) {
            processFile(resultData)
        } else if (requestCode == 171 && resultCode == Activity.RESULT_OK && resultData != null) {
            val picPath = resultData.getStringExtra("TEMP_PIC_PATH") ?: ""
            if (!U.isEmpty(picPath)) {
                val pic = File(picPath)
                uploadFile(pic)
                Lg.d(TAG, "Picture taken with size: " + pic.length())
            }
        } else if (requestCode == 129) {
            val packList = stickerViewModel.packListLive.value ?: ArrayList()
            // A new ArrayList is posted instead of the same list object, so LiveData observers
            // receive a new instance to redraw from.
            stickerViewModel.setPackList(ArrayList(packList))
        }else if (requestCode == 121) {
            if (resultData != null) {
                Log.d("RESULT****", "OK")
                // Missing coordinates become 0.0. The many extras below are only logged; just
                // latitude, longitude and the address text reach the message.
                val latitude = resultData.getDoubleExtra("latitude", 0.0)
                Log.d("LATITUDE****", latitude.toString())
                val longitude = resultData.getDoubleExtra("longitude", 0.0)
                Log.d("LONGITUDE****", longitude.toString())
                var address = resultData.getStringExtra("location_address")
                Log.d("ADDRESS****", "$address")
                Log.d("POSTALCODE****",""+resultData.getStringExtra("zipcode"))
                val bundle = resultData.getBundleExtra("transition_bundle")
                Log.d("BUNDLE TEXT****", bundle?.getString("test") ?: "")
                val addressData = resultData.getParcelableExtra<Address>("address")
                if (addressData != null) {
                    Log.d("FULL ADDRESS****", addressData.toString())
                }
                val timeZoneId = resultData.getStringExtra("time_zone_id")
                if (timeZoneId != null) {
                    Log.d("TIME ZONE ID****", timeZoneId)
                }
                val timeZoneDisplayName = resultData.getStringExtra("time_zone_display_name")
                if (timeZoneDisplayName != null) {
                    Log.d("TIME ZONE NAME****", timeZoneDisplayName)
                }
                // An empty address becomes the text "null" and is used for both the "name" and
                // "address" fields of the location JSON.
                if(U.isEmpty(address)){
                    address="null"
                }
                val jo = JSONObject()
                try {
                    jo.put("name", "$address")
                    jo.put("latitude", latitude)
                    jo.put("longitude", longitude)
                    jo.put("address", "$address")

                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
                val locationInfoJson = jo.toString()
                Lg.d(TAG, "Parsed place: $locationInfoJson")
                // The thread saved when the picker was opened is used here, because ChatHelper
                // still holds "null" from onPause at this point.
                if (!U.isEmpty(threadIdForLocation)) {
                    sendMsg(threadIdForLocation!!, locationInfoJson, "location")
                } else {
                    Lg.d(TAG, "ThreadId missing")
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("RESULT****", "CANCELLED")
            }
        }
        else if (requestCode != 179) {


            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Shows the blocked notice and a dialog offering to unblock; only the UNBLOCK action calls
     * unblockNumber, and cancel just dismisses it.
     */
    private fun handleBlockedUser() {
        D.showToastShort(this, getString(R.string.this_user_blocked))

        D.showDialog(this, "Blocked User", "Do you want to unblock this user(" + threadTitle
                + ") to " + getString(R.string.app_name) + "?", null, "UNBLOCK", "CANCEL",
                object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        unblockNumber()
                    }
                }, object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }, true, false)
    }

    /**
     * On success the local block flag and block record are cleared, canPostMsgFlag becomes true
     * and the options and blocked indicators are swapped back on the UI thread. A failure is only
     * logged.
     */
    private fun unblockNumber() {
        ThreadHelper.unBlockNumber(this, ChatHelper.getChatActivityThreadId()!!, myUserName!!, calleeUsername!!, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                isBlocked = false
                databaseManager!!.deleteBlockUserName(calleeUsername)
                runOnUiThread {
                    canPostMsgFlag = true
                    findViewById<ImageView>(R.id.ivOptionsMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvUserBlocked).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivUserBlocked).visibility = View.GONE
                }
            }

            override fun onError(errorMsg: String) {
                Lg.d(TAG, "Unblock $errorMsg")
            }
        })
    }

    /**
     * Does nothing once the activity is no longer alive. isRecovering retries the thread-id
     * lookup; otherwise the screen finishes.
     */
    private fun handleInvalidUser(isRecovering: Boolean = false) {
        if (isActivityAlive) {
            runOnUiThread(Runnable {
                if (isRecovering) {
                    syncThreadId()
                } else {
                    finish()
                }
            })
        }
    }

    /**
     * Returns null only for a null uri. A missing cursor or a missing DATA column falls back to
     * the uri's own path. The first row is read without checking moveToFirst's result.
     */
    private fun getPath(contentUri: Uri?): String? {
        if (contentUri == null) {
            return null
        }

        // Can return data which is not a file path eg:- http://
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        @SuppressLint("Recycle") val cursor = contentResolver.query(contentUri, projection, null, null, null)
        return if (cursor != null) {
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            if (columnIndex < 0) {
                cursor.close()
                contentUri.path
            } else {
                val path = cursor.getString(columnIndex)
                cursor.close()
                path
            }
        } else {
            contentUri.path
        }
    }

    /**
     * processFile needs a non-null uri and a resolved path to query name, type and size. With
     * complete metadata it uploads from that path; otherwise it copies the content stream into a
     * holder file. A FileNotFoundException falls back to loadDriveFile, as does an unreadable uri
     * or path.
     */
    private fun processFile(fileData: Intent?) {
        val fileUri = fileData?.data
        Lg.v(TAG, "Uri = $fileUri")
        val data = getPath(fileUri)
        if (fileUri != null && data != null) {

            val cursor = contentResolver.query(fileUri,
                    arrayOf(
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.SIZE), null, null, null)

            var path: String? = null
            var fileName: String? = null
            var fileType: String? = null
            var fileSize = 0L

            cursor?.apply {
                try {
                    moveToFirst()
                    // The indexes follow the projection order: 0 DATA, 1 DISPLAY_NAME, 2
                    // MIME_TYPE, 3 SIZE.
                    path = getString(0)
                    fileName = getString(1)
                    fileType = getString(2)
                    fileSize = getLong(3)
                } finally {
                    close()
                }
             }
            if (path != null && fileName != null && U.notEmpty(fileType) && fileSize > 0) {
                uploadFile(path, fileName, fileType, fileSize)
            } else {
                try {
                    // The holder file takes the display name when there is one and a fixed default
                    // name otherwise.
                    var copyTo = getHolderFile(if (U.notEmpty(fileName)) fileName else "Dial_file")
                    val inStream = contentResolver.openInputStream(fileUri)

                    // A null input stream shows a toast and returns before any output stream is
                    // opened.
                    if (inStream == null) {
                        D.showToastShort(this, "Can't read the file!\nPlease try again using another file-browser.")
                        return
                    }

                    val outStream = FileOutputStream(copyTo)

                    try {
                        U.copyI2OStream(inStream, outStream)
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        D.showToastShort(this, "Can't read the file!\nPlease try again using another file-browser.")
                        return
                    } finally {
                        try {
                            outStream.close()
                            inStream.close()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                    }
                    // Each missing value falls back to the copy: the name of the copied file, a
                    // MIME type detected from it, and its length in bytes.
                    uploadFile(
                            if (U.isEmpty(fileName)) copyTo.name else fileName,
                            if (U.isValidMimeType(fileType)) fileType else U.getMimeType(this, copyTo),
                            if (fileSize > 0) fileSize else copyTo.length(),
                            copyTo
                    )
                } catch (ex: FileNotFoundException) {
                    Lg.e(TAG, "Online(e.g. Google-Drive) file, coz FileNotFoundException!", ex)
                    loadDriveFile(fileUri)?.apply {
                        uploadFile(
                                if (U.isEmpty(fileName)) name else fileName,
                                if (U.isValidMimeType(fileType)) fileType else U.getMimeType(this@ChatActivity, this),
                                if (fileSize > 0) fileSize else length(),
                                this
                        )
                    }
                }
            }
        } else {
            Lg.d(TAG, "Online(e.g. Google-Drive) file, coz Uri path couldn't be read!")
            uploadFile(loadDriveFile(fileUri))
        }
    }

    /**
     * File(name).name keeps only the last path segment, so "docs/a.pdf" becomes "a.pdf" under
     * C.APP_DIRECTORY. An existing file is deleted and the method recurses to create a new one. If
     * deletion fails, the existing file is returned and later writes overwrite it. name must not
     * be null.
     */
    private fun getHolderFile(name: String?): File {
        val path = C.APP_DIRECTORY.absolutePath
        Lg.d(TAG, name!!)
        val file = File(path, File(name).name)
        if (!file.exists()) {
            try {
                if (!C.APP_DIRECTORY.exists()) {
                    C.APP_DIRECTORY.mkdirs()
                }
                if (file.createNewFile()) {
                    Lg.d(TAG, "File newly created")
                }
            } catch (e: IOException) {
                Lg.d(TAG, "Exception for new creation of file")
                e.printStackTrace()
            }
        } else {
            Lg.d(TAG, "file exists - replacing it...")
            if (file.delete()) {
                return getHolderFile(name)
            } else {
                Lg.d(TAG, "File exists - deletion failed!")
            }
        }
        return file
    }

    /**
     * Copies the content at uri into a holder file named after its DISPLAY_NAME. It returns null
     * when there is no cursor, no name column or the copy throws. The cursor is closed on success
     * and again on the shared exit path. uri must not be null.
     */
    private fun loadDriveFile(uri: Uri?): File? {
        val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME)

        val cursor = contentResolver.query(uri!!, projection, null, null, null)

        if (cursor != null) {
            cursor.moveToFirst()

            val nameColIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            if (nameColIdx > -1) {
                try {
                    val fileName = cursor.getString(nameColIdx)

                    val file = getHolderFile(if (U.notEmpty(fileName)) fileName else "Dial_file")

                    // The picked uri is read through the content resolver into the holder file.
                    val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException("No stream for $uri")
                    // The use blocks close both streams even when the copy throws.
                    input.use { inStream ->
                        FileOutputStream(file).use { out ->
                            U.copyI2OStream(inStream, out)
                        }
                    }
                    cursor.close()

                    return file

                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        cursor?.close()
        return null
    }

    /**
     * Rejects files over 10 * 1024 * 1024 = 10,485,760 bytes, so a 12,000,000-byte file is
     * refused, and rejects MIME types that fail U.isValidMimeType. A null path makes File(path!!)
     * throw; the exception is caught and leaves file null, which the next overload reports.
     */
    private fun uploadFile(path: String?, name: String?, mimeType: String?, sizeInBytes: Long) {
        Lg.v(TAG, "File got: name=$name, \npath=$path, \nmime-type = $mimeType, \nsize(bytes)=$sizeInBytes")
        if (sizeInBytes > 10 * 1024 * 1024) {
            D.showToastLong(this, "Too Big File!")
            return
        }
        if (!U.isValidMimeType(mimeType)) {
            D.showToastShort(this, "Invalid File!")
            return
        }
        var file: File? = null
        try {
            file = File(path!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        uploadFile(name, mimeType, sizeInBytes, file)
    }

    /**
     * Used for file-chooser and camera results. The name, MIME type and size all come from the
     * File itself.
     */
    private fun uploadFile(file: File?) {
        if (file == null) {
            D.showToastLong(this, "Invalid File Picker!\nPlease try another file-browser.")
            return
        }
        uploadFile(file.name, U.getMimeType(this, file), file.length(), file)
    }

    /**
     * Adds a placeholder message whose content holds name, mimeType, uri and size, then uploads
     * the file through FileTransactor. A non-null key adds "key" and "url" to the content and
     * sends the same message object with isSendSingleMsg false, so it is not added twice. A null
     * key leaves the placeholder unsent.
     */
    private fun uploadFile(name: String?, mimeType: String?, sizeInBytes: Long, file: File?) {
        if (file == null) {
            D.showToastLong(this, "Invalid File Picker!\nPlease try another file-browser.")
            return
        }
        val uri = file.toURI().toString()
        // Only types beginning with "image" become "image"; "video/mp4", "audio/mpeg" and
        // everything else become "file". mimeType must not be null.
        val fileType: String = when {
            mimeType!!.startsWith("image") -> "image"
            mimeType.startsWith("audio") -> "file"
            mimeType.startsWith("video") -> "file"
            else -> "file"
        }
        Lg.v(TAG, "\nURI = $uri, \ntype = $fileType")
        val fileInfoJson = JSONObject()
        try {
            fileInfoJson.put("name", name)
            fileInfoJson.put("mimeType", mimeType)
            fileInfoJson.put("uri", uri)
            fileInfoJson.put("size", sizeInBytes)
        } catch (e1: JSONException) {
            e1.printStackTrace()
        }
        val currentTimeMillis = System.currentTimeMillis()
        val referenceId = U.randomString(5)
        val chatMessageLocal = ChatMessage(
                ChatHelper.getChatActivityThreadId(), currentTimeMillis, P.getUserName(this),
                fileInfoJson.toString(), -1L, P.getProfilePicKey(this), 1, fileType,
                referenceId, false, false)
        msgAdapter!!.add(chatMessageLocal)
        val ctx: Context = this

        FileTransactor.upload(ctx, file, mimeType, null, SimpleCallback<String?> { key: String? ->
            if (key != null) {
                try {
                    fileInfoJson.put("key", key)
                    fileInfoJson.put("url", U.concatForUrl(C.DEF_BUCKET_HEAD, key))
                    chatMessageLocal.content = fileInfoJson.toString()
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
                sendMsg(chatMessageLocal, false)
            }
        })
    }

    /**
     * Builds a non-cancelable dialog with an indeterminate progress bar. Image files get a preview
     * decoded at full size from the file path; other types get null.
     */
    private fun getFileUploadDialog(file: File, mimeType: String): MaterialProgressDialog {
        val builder = MaterialDialog
                .Builder(this)
                .title("File Upload")
                .iconRes(R.mipmap.ic_launcher)
                .progress(true, 0)
                .cancelable(false)
                .autoDismiss(false)
        val infoMessage = "Uploading: " + file.name
        val preview = if (mimeType.startsWith("image")) BitmapFactory.decodeFile(file.path) else null
        return MaterialProgressDialog(infoMessage, preview, builder)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /*Called when the keyboard is shown*/
    private var skipKeyboardEvent = false
    /**
     * setInputStatus sets skipKeyboardEvent when it opens a panel, so the keyboard callback that
     * follows is ignored once. Heights of 300 px or more count as the keyboard being shown;
     * smaller reports are treated as hidden.
     */
    override fun onShowKeyboard(keyboardHeight: Int) {
        if (skipKeyboardEvent) {
            skipKeyboardEvent = false
            return
        }
        super.onShowKeyboard(keyboardHeight)
        Lg.w(TAG, "onShowKeyboard : keyboardHeight = $keyboardHeight")
        if (keyboardHeight >= 300) {
            Lg.e(TAG, "Keyboard shown")
            trackKeyboardHeight()
            curInputStatus = InputStatus.KEYBOARD
            if (findViewById<View>(R.id.flEmoHolder).visibility != View.GONE) {
                findViewById<View>(R.id.flEmoHolder).visibility = View.GONE
                findViewById<ImageView>(R.id.ivEmoMsg).setImageResource(R.drawable.ic_emo)
            }
        } else {
            Lg.e(TAG, "Keyboard hidden")
            // Only a KEYBOARD state falls back to NONE; an open emoji or sticker panel keeps its
            // state when the keyboard goes away.
            if (curInputStatus == InputStatus.KEYBOARD) {
                curInputStatus = InputStatus.NONE
            }
        }
    }

    override fun onHideKeyboard() {
        super.onHideKeyboard()
        Lg.w(TAG, "onHideKeyboard")
        if (curInputStatus == InputStatus.KEYBOARD) {
            curInputStatus = InputStatus.NONE
        }
    }

    override fun getRootLayout(): ViewGroup {
        return findViewById(R.id.clChatActivity)
    }

    /**
     * Skips the measurement while rvMsg is not laid out (height below 1). With no spread between
     * the heights yet, the stored keyboard height is used. Only a delta above 300 px is stored and
     * applied to the emoji panel.
     */
    private fun trackKeyboardHeight() {
        val h = findViewById<RecyclerView>(R.id.rvMsg).height
        if (h < 1) {
            return
        }
        maxHeight = if (h > maxHeight) h else maxHeight
        minHeight = if (h >= minHeight) minHeight else h
        var delta = maxHeight - minHeight
        Lg.d(TAG, "KB-Height delta = $delta")
        if (delta < 1) {
            delta = P.getKeyboardHeight(this)
            Lg.d(TAG, "KB-Height revised-delta = $delta")
        }
        if (delta > 300) {// a smaller delta is not trusted as a keyboard measurement
            P.setKeyboardHeight(this, delta)
            setEmoHeight(delta)
            Lg.d(TAG, "Currently measured height = " + findViewById<View>(R.id.flEmoHolder).measuredHeight)
        }
    }

    /**
     * Heights below 300 px are ignored, and layout params are only re-applied when the height
     * actually changes, so repeated calls do not cause extra layout passes.
     */
    private fun setEmoHeight(emoHeight: Int) {
        if (emoHeight < 300) {
            return
        }
        val params = findViewById<View>(R.id.flEmoHolder).layoutParams
        if (emoHeight != params.height) {
            params.height = emoHeight
            findViewById<View>(R.id.flEmoHolder).layoutParams = params
            Lg.d(TAG, "Now Set measured height for Emo-Holder = " + findViewById<View>(R.id.flEmoHolder).measuredHeight)
        }
    }

    /**
     * With no selection (start below 0) the emoji is appended. Otherwise it replaces the selected
     * range; min and max handle a selection made backwards, so start 5 and end 2 replace
     * characters 2 to 5.
     */
    private fun placeEmoInMsgBox(clickedEmo: Emo?) {
        if (etMsg != null && clickedEmo != null) {
            val selectionStartPos = etMsg!!.selectionStart
            val selectionEndPos = etMsg!!.selectionEnd
            if (selectionStartPos < 0) {
                etMsg!!.append(clickedEmo.emo)
            } else {
                etMsg!!.text.replace(kotlin.math.min(selectionStartPos, selectionEndPos), kotlin.math.max(selectionStartPos, selectionEndPos),
                        clickedEmo.emo, 0, clickedEmo.emo.length)
            }
        }
    }

    /*onEmoClickListener for EmoGrid*/
    private val onEmoClickListener = object : EmoGridView.OnEmoClickListener {
        // A null emo is the signal to switch to the sticker panel; any other value is inserted
        // into the message box.
        override fun onEmoClicked(emo: Emo?) {
            if (emo == null) {
                setInputStatus(InputStatus.STICKER)
            } else {
                placeEmoInMsgBox(emo)
            }
        }
    }

    /**
     * Cleared by the thread-details callback and by a local block hit, and set again only by a
     * successful unblock; the send button reads it only for one-to-one threads.
     */
    var canPostMsgFlag = true

    /**
     * Holds the text "null" when no call is active, and the active call's id after
     * showActiveCallBar. onCreateCall joins that call instead of placing a new one.
     */
    private var activeCallIdMain: String? = "null"

    /**
     * Starts true, so a one-to-one chat cannot send until getBlockDetails assigns it from the
     * local block table.
     */
    private var isBlocked: Boolean = true

    /**
     * A member extension, so it is usable only inside this class on GenericCallbacks receivers,
     * and it reads and writes this activity's isBlocked.
     */
    var GenericCallbacks.isBlockedCb: Boolean
        get() = isBlocked
        set(value) {
            isBlocked = value
        }

    /**
     * Makes exactly one input mode active. NONE hides the panel and keyboard and clears focus;
     * KEYBOARD hides the panel, focuses the box and forces the keyboard open after 100 ms. EMO or
     * STICKER puts a new fragment into flResoFragHolder and hides the keyboard. curInputStatus is
     * set last.
     */
    fun setInputStatus(status: InputStatus) {
        when (status) {
            InputStatus.NONE -> {
                findViewById<View>(R.id.flEmoHolder).visibility = View.GONE
                U.hideKeyboard(this)
                findViewById<ImageView>(R.id.ivEmoMsg).setImageResource(R.drawable.ic_emo)
                etMsg!!.clearFocus()
            }
            InputStatus.KEYBOARD -> {
                findViewById<View>(R.id.flEmoHolder).visibility = View.GONE
                findViewById<ImageView>(R.id.ivEmoMsg).setImageResource(R.drawable.ic_emo)
                etMsg!!.requestFocus()
                // The 100 ms delay lets requestFocus take effect before the keyboard is toggled;
                // SHOW_FORCED keeps it up even if the focus change alone would not show it.
                etMsg!!.postDelayed({
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .toggleSoftInputFromWindow(
                                    etMsg!!.applicationWindowToken, InputMethodManager.SHOW_FORCED, 2)
                }, 100)
            }
            else -> {
                val frag: Fragment = when (status) {
                    InputStatus.EMO -> {
                        EmoPagerFrag
                                .newInstance()
                                .setEmoClickListener(onEmoClickListener)
                                .setEmoBackspaceListener(emoBackspaceClickListener)
                    }
                    else -> {
                        StickerPagerFrag.newInstance()
                    }
                }
                if (findViewById<View>(R.id.flEmoHolder).visibility != View.VISIBLE) {
                    findViewById<View>(R.id.flEmoHolder).visibility = View.VISIBLE
                }
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.flResoFragHolder, frag)
                        .commit()
                findViewById<ImageView>(R.id.ivEmoMsg).setImageResource(R.drawable.ic_keyboard_up)
                // The flag is set before the keyboard is hidden so that onShowKeyboard skips the
                // resulting height change once and does not switch back to KEYBOARD.
                skipKeyboardEvent = true
                U.hideKeyboard(this)
            }
        }
        curInputStatus = status
    }

    /**
     * Observes the sticker list. For each sticker it records the small URL, or the large one when
     * the small one is empty, in NavigationViewModel under its pack and sticker id, then refreshes
     * the message adapter so sticker messages rebind. StickerApis.syncPacks then requests the
     * packs.
     */
    private fun configStickerAdder() {
        if (!::stickerViewModel.isInitialized) {
            stickerViewModel = ViewModelProviders.of(this).get(StickerViewModel::class.java)
        }
        stickerViewModel.stickerListLive.observe(this, Observer { list: ArrayList<Sticker>? ->
            if (list != null) {
                for (sticker in list) {
                    var smallUrl = sticker.smallUrl
                    if (U.isEmpty(smallUrl)) {
                        smallUrl = sticker.largeUrl
                    }
                    if (smallUrl != null) {
                        NavigationViewModel.putStickerUrl(sticker.packId, sticker.id, smallUrl)
                    }
                }
            }
            if (msgAdapter != null) {
                msgAdapter!!.notifyDataSetChanged()
            }
        })
        val pack = Rester.ResterPack(this)
        StickerApis.syncPacks(context, pack, stickerViewModel)
    }

    /**
     * When NavigationActivity is not running, it is started with this intent's extras. This
     * happens before the panel checks, so even a back press that only closes a panel starts it. An
     * open options panel is then closed, an open input mode is reset, and only then does the
     * activity go back.
     */
    override fun onBackPressed() {
        if (!(NavigationViewModel.getInstance() != null && NavigationViewModel.getInstance().isNavigationActivityRunning)) {
            val navigationIntent = Intent(this, NavigationActivity::class.java)
            navigationIntent.putExtras(intent)
            startActivity(navigationIntent)

        }
        if (findViewById<View>(R.id.clOptionsMsg) != null && findViewById<View>(R.id.clOptionsMsg).visibility == View.VISIBLE) {

            toggleMsgOptions()
            return
        }
        if (curInputStatus != InputStatus.NONE) {
            setInputStatus(InputStatus.NONE)
        } else
            super.onBackPressed()
    }

    /**
     * Opens or closes the attachment panel with a circular reveal centred on the options button's
     * left edge and the panel's bottom, with a radius of the panel's larger side. Below Lollipop
     * the io.codetail helper is used, otherwise the framework one. Opening shows the panel before
     * animating; closing hides it when the animation ends.
     */
    private fun toggleMsgOptions() {
        val shadow = findViewById<View>(R.id.vShadowOptionsMsg)
        if (shadow != null)
            // The shadow view closes the panel when tapped; the listener is set again on every
            // toggle.
            shadow.setOnClickListener { toggleMsgOptions() }
        val cx = findViewById<View>(R.id.ivOptionsMsg).left
        val cy = findViewById<View>(R.id.clOptionsMsg).bottom

        val radius = kotlin.math.max(findViewById<View>(R.id.clOptionsMsg).width, findViewById<View>(R.id.clOptionsMsg).height)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val OpenAnim = ViewAnimationUtils.createCircularReveal(findViewById(R.id.clOptionsMsg), cx, cy, 0f, radius.toFloat())
            OpenAnim.interpolator = AccelerateDecelerateInterpolator()
            OpenAnim.duration = 800
            val closeAnim = ViewAnimationUtils.createCircularReveal(findViewById(R.id.clOptionsMsg), cx, cy, radius.toFloat(), 0f)
            if (findViewById<View>(R.id.clOptionsMsg).visibility != View.VISIBLE) {
                findViewById<View>(R.id.clOptionsMsg).visibility = View.VISIBLE
                U.expand(shadow, 4)
                findViewById<ImageView>(R.id.ivOptionsMsg).rotation = 45f
                OpenAnim.start()
            } else {
                closeAnim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<View>(R.id.clOptionsMsg).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                findViewById<ImageView>(R.id.ivOptionsMsg).rotation = 0f
                shadow?.visibility = View.GONE
                closeAnim.start()
            }
        }
        else {
            if (findViewById<View>(R.id.clOptionsMsg).visibility != View.VISIBLE) {
                val anim = android.view.ViewAnimationUtils.createCircularReveal(findViewById(R.id.clOptionsMsg), cx, cy, 0f, radius.toFloat())
                findViewById<View>(R.id.clOptionsMsg).visibility = View.VISIBLE
                U.expand(shadow, 4)
                findViewById<ImageView>(R.id.ivOptionsMsg).rotation = 45f
                anim.start()
            } else {
                val anim = android.view.ViewAnimationUtils.createCircularReveal(findViewById(R.id.clOptionsMsg), cx, cy, radius.toFloat(), 0f)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<View>(R.id.clOptionsMsg).visibility = View.GONE
                    }
                })
                shadow?.visibility = View.GONE
                findViewById<ImageView>(R.id.ivOptionsMsg).rotation = 0f
                anim.start()
            }
        }
    }

    /**
     * Shows a wait dialog and mutes the thread. Success sets isMuted and rebuilds the menu; both
     * outcomes cancel the dialog.
     */
    private fun muteThread(threadId: String) {
        val pb = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.muteThread(this, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                Lg.d(TAG, "Mute successfully")
                isMuted = true
                invalidateOptionsMenu()
                pb.cancel()
            }

            override fun onError(errorMsg: String) {
                Lg.d(TAG, "Mute $errorMsg")
                pb.cancel()
            }
        })

    }

    /**
     * Same flow as muteThread, but clears isMuted on success.
     */
    private fun unMuteThread(threadId: String) {

        val pb = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.unmuteThread(this, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                Lg.d(TAG, "Unmute Successfully")
                isMuted = false
                invalidateOptionsMenu()
                pb.cancel()
            }

            override fun onError(errorMsg: String) {
                Lg.d(TAG, errorMsg)
                pb.cancel()
            }
        })

    }

    /**
     * Request codes come from the callers: 191 camera and 193 gallery (takePic), 101 calls (all
     * permissions must be granted), 11 file picking and 12 audio picking. Granting re-runs the
     * original action; a denial only shows a toast.
     */
    override fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (reqCode) {
            191,
            193 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePic(reqCode == 191)
            } else {
                D.showToastShort(this, "Permission Denial!\nCan't choose any picture.")
            }
            101 -> if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                onCreateCall()
            } else {
                D.showToastShort(this, "Permission Denial!\nCan't call anyone.")
            }
            11 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFile()
            } else {
                D.showToastShort(this, "Permission Denial!\nCan't pick any file.")
            }
            12 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickAudio()
            } else {
                D.showToastShort(this, "Permission Denial!\nCan't pick any file.")
            }
        }
    }

    /**
     * A valid sticker is sent as JSON with packId and stickerId and type "sticker". A null sticker
     * or a negative position switches back to the emoji panel.
     */
    override fun onStickerClick(sticker: Sticker?, pos: Int) {
        if (sticker != null && pos >= 0) {
            Lg.d(TAG, "onStickerClick : sticker = $sticker \n pos= $pos")
            val jo = JSONObject()
            try {
                jo.put("packId", sticker.packId)
                jo.put("stickerId", sticker.id)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            sendMsg(ChatHelper.getChatActivityThreadId(), jo.toString(), "sticker")
        } else {
            setInputStatus(InputStatus.EMO)
        }
    }

    /**
     * Asks for storage write permission with code 191 for camera or 193 for gallery. Once granted,
     * it opens GetPic with the source and cropping flags, and its result returns as request code
     * 171.
     */
    private fun takePic(isCamera: Boolean) {
        val granted = PermissionManager.requestSinglePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                if (isCamera) 191 else 193,
                "Storage-access permission must be given to get any picture.\nPlease accept it first.")
        if (!granted) return
        val getPicIntent = Intent(this, GetPic::class.java)
        getPicIntent.putExtra("_key_is_camera_capture", isCamera)
        getPicIntent.putExtra("_key_is_gallery_chosen", !isCamera)
        getPicIntent.putExtra("_key_is_picture_crop_dynamic_or_not", true)
        getPicIntent.putExtra("_key_is_rectangular_picture_crop_or_square", true)
        startActivityForResult(getPicIntent, 171)
    }

    /**
     * Shows an audio-only file chooser once read permission is granted (code 12); the chosen file
     * arrives in onFileSelection.
     */
    private fun pickAudio() {
        val granted = PermissionManager.requestSinglePermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                12,
                "Please provide storage permission to pick the file.")
        if (!granted) return
        FileChooserDialog.Builder(this)
                .mimeType("audio/*")
                .extensionsFilter(".3gp", "aa", ".aac", ".aax", ".act", ".aiff", ".amr", ".ape", ".au", ".awb", ".dct",
                        ".dss", ".dvf", ".flac", ".gsm", ".iklax", ".ivs", ".m4a", ".m4b", ".m4p", ".mmf", ".mp3", ".mpc", ".msv",
                        ".nsf", ".ogg", ".oga", ".mogg", ".opus", ".ra", ".rm", ".raw", ".sln", ".tta", ".vox", ".wav", ".wma",
                        ".wv", ".webm", ".8svx")
                .goUpLabel("↩️ Back")
                .show(this)
    }

    /**
     * Shows the general file chooser with documents, media and archive extensions once read
     * permission is granted (code 11); the chosen file arrives in onFileSelection.
     */
    private fun pickFile() {
        val granted = PermissionManager.requestSinglePermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                11,
                "Please provide storage permission to pick the file.")
        if (!granted) return

        FileChooserDialog.Builder(this)
                .mimeType("image/*")
                .extensionsFilter(".pdf", ".ppt", ".pptx", ".3gp", "aa", ".aac", ".aax", ".act", ".aiff", ".amr", ".ape", ".au", ".awb", ".dct",
                        ".dss", ".dvf", ".flac", ".gsm", ".iklax", ".ivs", ".m4a", ".m4b", ".m4p", ".mmf", ".mp3", ".mpc", ".msv",
                        ".nsf", ".ogg", ".oga", ".mogg", ".opus", ".ra", ".rm", ".raw", ".sln", ".tta", ".vox", ".wav", ".wma",
                        ".wv", ".webm", ".8svx", ".mp4", ".mpeg", ".avi", ".txt", ".doc", ".docx", ".apk", ".zip", ".7z", ".rar",
                        ".png", ".jpg", ".gif")
                .goUpLabel("↩️ Back")
                .show(this)
    }

    /**
     * The chooser hands over a plain File, so it goes through the File-based upload path.
     */
    override fun onFileSelection(dialog: FileChooserDialog, file: File) {
        uploadFile(file)
    }

    override fun onFileChooserDismissed(dialog: FileChooserDialog) {}

    override fun onContactSelected(chatMessage: ChatMessage) {
        Lg.d(TAG, "Clicked: $chatMessage")
    }

    /**
     * For groups, option_menu_group_chat_muted is inflated while isMuted is false and
     * option_menu_group_chat_unmuted while it is true. Every other thread type gets
     * option_menu_1two1_chat.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        if ("group" == threadType) {
            if (!isMuted) {
                menuInflater.inflate(R.menu.option_menu_group_chat_muted, menu)
            } else {
                menuInflater.inflate(R.menu.option_menu_group_chat_unmuted, menu)
            }

        } else {
            menuInflater.inflate(R.menu.option_menu_1two1_chat, menu)
        }
        return true
    }

    /**
     * Each handled item starts its action and still falls through to super, whose result is
     * returned.
     */
    override fun onOptionsItemSelected(optionItem: MenuItem): Boolean {
        when (optionItem.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_voice_call -> createAudioCall()
            R.id.action_video_call -> createVideoCall()
            R.id.chat_activity_option_members -> showGroupMembers()
            R.id.chat_activity_option_rename_group -> showGroupRenameDialog()
            R.id.chat_activity_option_add -> addMember()
            R.id.chat_activity_option_leave -> leaveGroup()
            R.id.thread_mute -> {
                Lg.d(TAG, "ThreadId: $threadIdInstance")
                // The dialog's positive action mutes the thread only when threadIdInstance has
                // been resolved; both buttons cancel the dialog.
                D.showDialog(this, "Dial", "Are you sure to mute this user?", null, "Yes", "NO", object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        threadIdInstance?.let { muteThread(it) }
                        dialog.cancel()

                    }
                }, object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        dialog.cancel()
                    }
                }, false)
            }
            R.id.thread_unmute -> {
                Lg.d(TAG, "ThreadId: $threadIdInstance")
                D.showDialog(this, "Dial", "Are you sure to unmute this user?", null, "Yes", "NO", object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        threadIdInstance?.let { unMuteThread(it) }
                        dialog.cancel()
                    }
                }, object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        dialog.cancel()
                    }
                }, false)
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(optionItem)
    }

    /**
     * Only non-empty input is sent to renameGroup; the local title is not changed here.
     */
    private fun showGroupRenameDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_group_rename, null, false)
        val et = view.findViewById<EditText>(R.id.newGroupName)
        D.showDialog(this, "Rename group", "", view, "RENAME", "CANCEL",
                object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        val newGroupName = et.text.toString()
                        if (!U.isEmpty(newGroupName)) {
                            renameGroup(newGroupName)
                        }
                    }
                }, null, true)

    }

    /**
     * Requests the thread details and reads [3], the members' usernames as a JSON array text. An
     * API error leads to the "cannot show members" toast.
     */
    private fun showGroupMembers() {
        getThreadDetails(ChatHelper.getChatActivityThreadId(), true, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                val threadDetailsStr = objects[3] as String
                val ja = JSONArray(threadDetailsStr)
                showGroupMemberListDialog(ja)
            }

            override fun onError(errorMsg: String) {
                Lg.e(TAG, "Show Group Members $errorMsg")
                cannotShowGroupMembers()
            }
        })

    }

    private fun cannotShowGroupMembers() {
        D.showToastShort(this, getString(R.string.cant_show_group_member_str))
    }

    /**
     * An empty array shows the failure toast. Each username becomes a GroupMember with a display
     * name and image, and entries that throw JSONException are skipped. The adapter's callback
     * captures dialog, which is assigned after show, so clicking a member dismisses it. The
     * dialog's list is then given this adapter and a divider.
     */
    private fun showGroupMemberListDialog(ja: JSONArray) {
        val context = App.getContext()
        if (ja.length() < 1) {
            cannotShowGroupMembers()
            return
        }
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context!!)
        val member = ArrayList<GroupMember>()
        for (j in 0 until ja.length()) {
            try {
                val name = ja.getString(j)
                val disPlayname = ThreadHelper.getUserDisplayName(name, phoneNumberUtil)
                val imageJobj = ThreadHelper.getRealThreadImage(name, "null")
                member.add(GroupMember(name, disPlayname!!, imageJobj!!))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        var dialog: MaterialDialog? = null
        val adapter = GroupMembersRvAdapter(context, member, SimpleCallback<Int> { dialog?.dismiss() })
        dialog = MaterialDialog.Builder(this)
            .title(getString(R.string.group_member_str))
            .titleGravity(GravityEnum.CENTER)
            .items(member)
            .theme(Theme.LIGHT)
            .negativeText(getString(R.string.cancel_str))
            .show()
        val layoutManager = LinearLayoutManager(
            this
        )
        val recyclerView: RecyclerView = dialog!!.recyclerView
        recyclerView.setLayoutManager(layoutManager)
        val context1 = recyclerView.getContext()

        val divider = DividerItemDecoration(
            context1, layoutManager.getOrientation()
        )

        recyclerView.addItemDecoration(divider)
        recyclerView.setAdapter(adapter)
    }

    /**
     * The outcome is only logged; the title stays as it was until thread details are loaded again.
     */
    private fun renameGroup(newGroupName: String) {
        val threadId = ChatHelper.getChatActivityThreadId()
        ThreadApis.renameGroup(this, threadId, newGroupName, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                Lg.d(TAG, "Group renamed: $threadId")
            }

            override fun onError(errorMsg: String) {
                Lg.e(TAG, "Rename group $errorMsg")
            }
        })
    }

    /**
     * Shows the loading bar, reads the current member list ([3]) and opens CreateGroupActivity
     * with it; the bar is hidden on success and on error.
     */
    private fun addMember() {
        val threadId = ChatHelper.getChatActivityThreadId()
        progressBarControl(true)
        getThreadDetails(threadId, true, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                // The members' usernames (JSON array) are passed on as users_str for adding members.
                val threadDetailsStr = objects[3] as String
                openGroupCreateActivity(threadId, threadDetailsStr)
                progressBarControl(false)
            }

            override fun onError(errorMsg: String) {
                Lg.e(TAG, "Add Members $errorMsg")
                D.showToastShort(this@ChatActivity, getString(R.string.cant_add_group_member_str))
                progressBarControl(false)
            }
        })

    }

    private fun openGroupCreateActivity(threadId: String, jaUserStr: String) {
        val activityIntent = Intent(this, CreateGroupActivity::class.java)
        activityIntent.putExtra("title", getString(R.string.add_new_member))
        activityIntent.putExtra("threadId", threadId)
        activityIntent.putExtra("users_str", jaUserStr)
        startActivity(activityIntent)
    }

    /**
     * Leaving a group is done by removing myUserName from the current thread.
     */
    private fun leaveGroup() {
        val threadId = ChatHelper.getChatActivityThreadId()
        val username = myUserName
        if (username != null) {
            removeMember(threadId, username)
        }
    }

    /**
     * On success the leaving username is removed from the cached member list, and the thread is
     * then dropped from caches and the database before the screen closes. A thread-details entry
     * must already be in CacheManager, or the non-null assertion throws.
     */
    private fun removeMember(threadId: String, username: String) {
        progressBarControl(true)
        ThreadApis.removeGroupMember(context, threadId, username, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                Lg.d(TAG, "Group leave success")
                val threadDetails = CacheManager.getThreadDetailFromCache(threadId)
                val usersStr = threadDetails!!.jaUserNamesStr
                val jsonArray = JSONArray(usersStr)
                val ja = JSONArray()
                for (i in 0 until jsonArray.length()) {
                    val name = jsonArray.get(i)
                    if (!(name == username)) {
                        ja.put(name)
                    }
                }
                threadDetails.jaUserNamesStr = ja.toString()
                CacheManager.putThreadDetailCache(threadId, threadDetails)
                D.showToastShort(context, "Group leave success")
                progressBarControl(false)
                removeThreadFromEveryWhere(threadId)
            }

            override fun onError(errorMsg: String) {
                Lg.e(TAG, "Can n't Leave group $errorMsg")
                D.showToastShort(this@ChatActivity, getString(R.string.cant_leave_group_member_str))
                progressBarControl(false)
            }
        })

    }

    /**
     * Clears both thread-list caches and both database tables, tells the navigation screen through
     * EventBus to rebuild its lists, then finishes.
     */
    private fun removeThreadFromEveryWhere(threadId: String) {
        CacheManager.removeGroupFromThreadListCache(threadId)
        CacheManager.removeThreadFromThreadListCache(threadId)
        if (databaseManager != null) {
            databaseManager!!.deleteThreadFromDb(threadId)
        }
        if (databaseManager != null) {
            databaseManager!!.deleteGroupFromDb(threadId)
        }
        EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.UPDATE_MSG_AND_GROUP_THREADLIST, "ChatActivity"))
        finish()
    }

    /**
     * Only group threads get a join-call button. For any other type the bar is hidden and
     * activeCallIdMain is reset to "null".
     */
    private fun initializeActiveCall(threadType: String?) {
        if (threadType == "group") {
            findViewById<Button>(R.id.btnActiveCallJoin).setOnClickListener { onCreateCall() }
        } else hideActiveCallBar()
    }

    /**
     * Records the call id right away and posts the visibility change, so it can be called from
     * background callbacks.
     */
    fun showActiveCallBar(activeCallId: String?) {
        activeCallIdMain = activeCallId
        runOnUiThread { findViewById<View>(R.id.flActiveCall).visibility = View.VISIBLE }
    }

    private fun hideActiveCallBar() {
        activeCallIdMain = "null"
        runOnUiThread { findViewById<View>(R.id.flActiveCall).visibility = View.GONE }
    }

    /**
     * Updates both the action bar and the cached title that getPageTitle, the rename dialog and
     * the call intent read.
     */
    fun setThreadTitle(threadTitle: String) {
        supportActionBar?.title = threadTitle
        this.threadTitle = threadTitle
    }

    /**
     * Uses threadSubtitle as the username key. Without a cached user, presence is fetched only for
     * one-to-one threads opened from a push notification.
     */
    private fun setOnlineStatusFromCache() {
        val cachedOiiUser = CacheManager.getOiiUser(threadSubtitle)
        if (cachedOiiUser != null) {
            setOnlineStatusSubTitle(cachedOiiUser.onlineStatus, cachedOiiUser.lastSeen)

        } else {
            val connOnPush = intent.getBooleanExtra("openChatActivityFromPush", false)
            if (threadType == "oneToOne" && connOnPush) {
                getPresentUsersFromApi(threadSubtitle)
            }
        }
    }

    /**
     * IN_APP shows "Online" and OFFLINE shows "Offline". REACHABLE shows the time elapsed since
     * lastSeen, and leaves the subtitle unchanged when lastSeen is null, empty or the text "null".
     */
    private fun setOnlineStatusSubTitle(onlineStatus: OnlineStatus, lastSeen: String?) {
        when (onlineStatus) {
            OnlineStatus.IN_APP -> if (supportActionBar != null) {
                supportActionBar!!.subtitle = "Online"
            }
            OnlineStatus.REACHABLE -> {
                if (lastSeen != null && lastSeen != "" && lastSeen != "null") {
                    val timeElapsed = U.getTimeElapsedAfter(U.getTimeStampWithTimeZone(lastSeen))
                    if (supportActionBar != null) {
                        supportActionBar!!.subtitle = timeElapsed
                    }
                }
            }
            OnlineStatus.OFFLINE -> if (supportActionBar != null) {
                supportActionBar!!.subtitle = "Offline"
            }
            else -> Lg.d(TAG, "unknown status")
        }

    }

    /**
     * Only ChatHelper's thread id is reset; no map is cleared here.
     */
    private fun cleanHashMap() {
        ChatHelper.setChatActivityThreadId("null")
    }

    /**
     * Walks every user in the response's "data" object. The opponent's entry updates the subtitle,
     * and every entry's status and last-seen time go into the online-status cache.
     */
    private fun getPresentUsersFromApi(opponentUsername: String) {
        ThreadApis.getPresentUsersFromApi(context, object : GenericCallbacks {
            override fun onSuccess(vararg objects: Any) {
                try {
                    val response = objects[0] as JSONObject
                    Lg.d(TAG + "present response: ", response.toString())
                    val dataObj = response.getJSONObject("data")
                    val iterator = dataObj.keys()
                    while (iterator.hasNext()) {
                        val user = iterator.next() as String
                        val userObj = U.getJSONObjectJ(dataObj, user)
                        val status = U.getStringJ(userObj, "status")
                        val lastSeen = U.getStringJ(userObj, "lastSeen")
                        if (user == opponentUsername) {
                            updateOnlineStatusOnUi(userObj)
                        }
                        Lg.d(TAG + "present", " api =  status: $status lastSeen: $lastSeen")
                        CacheManager.setOnlineStatusOnOiiUserCache(user, status, lastSeen)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onError(errorMsg: String) {
                Lg.d(TAG + "present", errorMsg)
            }
        })
    }

    /**
     * Reads the stored key map and only logs its values; no field of the activity is assigned.
     */
    private fun getExtrasFromPref() {
        val map = P.getKeyMapChatActivity(this)
        if (map != null) {
            val threadTitle = map["threadTitle"]
            val threadImage = map["threadSubtitle"]
            val calleeUsername = map["callee_username"]
            val callIO = map["call_IO"]
            val threadId = map["threadId"]
            val userStr = map["users_str"]
            val threadType = map["threadType"]
            Lg.d(TAG + "MAP", "$threadImage $threadTitle $calleeUsername $callIO $threadId $userStr $threadType")
        }
    }

    /**
     * These flags live on the class, so every instance shares them and the last lifecycle call
     * made by any instance wins.
     */
    companion object {
        var isActivityAlive = false
        var isLoading = false
        var isOnPause = false
        val TAG = ChatActivity::class.java.simpleName
        /**
         * Keeps the location target thread from the moment the picker opens until its result
         * arrives, after onPause has cleared ChatHelper's id.
         */
        private var threadIdForLocation : String? = null

        fun setIsLoading(isLoading_: Boolean) {
            isLoading = isLoading_
        }
    }
}
