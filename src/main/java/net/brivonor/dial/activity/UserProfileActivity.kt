/*
 * Shows the profile of one contact and the ways to reach them: in-app audio, video and chat, a SIP
 * out-call, a cellular dial or an app invite. It also shows that contact's call history, online
 * status and block and mute toggles. onCreate normalizes the callee number from the launch intent,
 * fills the header and history, then asks NavigationViewModel for the one-to-one thread id. When
 * the thread id arrives it loads the thread's mute flag and block state into isBlocked and
 * muteFlag and calls invalidateOptionsMenu so onPrepareOptionsMenu redraws the block and mute
 * items. Online status starts from the parcelled user and is then updated from ChatActivityEvent
 * posts on a background thread, handed back to the UI thread. An in-app call first gets the
 * permissions, then makes sure a thread id exists, fetching it behind a progress dialog if needed,
 * before RtcActivity is started.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.BlockedNumberContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.CallHistory
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.model.OiiUser.OnlineStatus
import com.jalrilin.ducommcore.sip.S
import com.jalrilin.ducommcore.sip.SipStatus
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import net.brivonor.dial.R
import net.brivonor.dial.adapter.CallHistoryAdapter
import net.brivonor.dial.helpers.PermissionManager
import net.brivonor.dial.helpers.ThreadHelper
import net.brivonor.dial.helpers.UserLocalImageHelper
import net.brivonor.dial.helpers.UserPicHelper
import net.brivonor.dial.utils.Utils
import net.brivonor.dial.viewmodel.NavigationViewModel
import net.brivonor.dial.views.MaterialProgressDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Expects the extras "callee_username", optionally "_oii_user_item", "_is_app_user",
 * "phonebook_name", "name", "threadTitle" and "users_str". The whole intent is forwarded to
 * ChatActivity.
 */
class UserProfileActivity : AppCompatActivity() {

    private val TAG = UserProfileActivity::class.java.simpleName
    /**
     * Starts true, so until the local cache or server answers, the menu offers "unblock".
     */
    private var isBlocked = true
    private var muteFlag = false
    /**
     * Holds the literal text "null" until getThreadId succeeds. It is checked with U.isEmpty
     * before calls and before showing the block and mute items.
     */
    private var threadId = "null"
    /**
     * The callee number after U.parsePhoneNumberForOii. Socket status updates are matched against
     * this form, and it is also the number sent to the block APIs.
     */
    private var targetUserNumber = "null"
    private var myUserName = "null"
    private lateinit var phoneUtil: PhoneNumberUtil

    private lateinit var historyAdapter: CallHistoryAdapter
    /**
     * Remembers the requested call type across the permission round trip, so
     * onRequestPermissionsResult can resume the same kind of call.
     */
    private var isVideoCall = false

    // Lets the API callbacks update the block and mute flags of this screen.
    private var GenericCallbacks.isBlockedCb: Boolean
        get() = isBlocked
        set(value) {
            isBlocked = value
        }

    /**
     * Same bridge for muteFlag. getThreadDetails assigns it from inside its callback.
     */
    private var GenericCallbacks.mute: Boolean
        get() = muteFlag
        set(value) {
            muteFlag = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_ui)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        phoneUtil = PhoneNumberUtil.createInstance(this)
        val calleeUsername = intent.getStringExtra("callee_username") ?: ""
        // Reads the raw extra before showUserDetails overwrites it with the normalized form. Both
        // paths run the same parser, so the values agree.
        targetUserNumber = U.parsePhoneNumberForOii(phoneUtil, calleeUsername)
        val oiiUser = showUserDetails()
        // History is keyed by the parcelled user's own formatted number when there is one,
        // otherwise by the normalized callee number.
        setHistoryList(oiiUser?.phoneNumberOiiFormat ?: targetUserNumber)
        myUserName = P.getUserName(this)
        // Called without a callback. Success only fills threadId, mute and block state for the
        // menu. A failure is just logged.
        getThreadId(myUserName, targetUserNumber)

        // Either the intent flag or a known userName on the parcelled user makes the contact an
        // app user. Otherwise the RTC row is hidden and only the invite button is shown.
        if (intent.getBooleanExtra("_is_app_user", false) || oiiUser?.userName != null) {
            configWebRtcActions()
        } else {
            val llRtcActions = findViewById<LinearLayout>(R.id.llRtcActionsPui)
            llRtcActions.visibility = View.GONE

            val btnInvite = findViewById<Button>(R.id.btnInvitePui)
            btnInvite.visibility = View.VISIBLE
            findViewById<Button>(R.id.btnInvitePui).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    U.shareApp(this@UserProfileActivity)
                }
            })
        }

        configOutCall(calleeUsername)

        findViewById<Button>(R.id.btnCellularCallPui).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                Utils.dialToCall(this@UserProfileActivity,calleeUsername)
            }

        })

        // Resets the nested scroll to the top once all sections have been filled.
        findViewById<NestedScrollView>(R.id.nsvPui).scrollTo(0, 0)
    }

    /**
     * EventBus delivers this on a background thread, so every UI change it causes must go through
     * runOnUiThread (see updateOnlineStatusOnUi).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ChatActivityEvent) {
        Lg.d(TAG, "${event.type} Event Got")
        when (event.type) {
            // Only ONLINE_STATUS is handled, and its payload is cast to JSONObject. Any other
            // event type is ignored.
            C.ChatActivityEventType.ONLINE_STATUS -> updateOnlineStatusFromSocket(event.`object` as JSONObject)
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart can run many times per instance, and EventBus throws if the same subscriber
        // registers twice, hence the check. Registration lasts until onDestroy, not onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            Lg.d(TAG, "Event Registered")
        } else {
            Lg.d(TAG, "Event already Registered")
        }
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Makes the invite button and the RTC row mutually exclusive, the reverse of the non-app-user
     * branch in onCreate.
     */
    private fun configWebRtcActions() {
        findViewById<Button>(R.id.btnInvitePui).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRtcActionsPui).visibility = View.VISIBLE

        findViewById<Button>(R.id.btnAudioCallPui).setOnClickListener {
            createCallRequest(false)
        }
        findViewById<Button>(R.id.btnVideoCallPui).setOnClickListener {
            createCallRequest(true)
        }
        findViewById<Button>(R.id.btnMsgPui).setOnClickListener {
            // The message button passes along every original extra plus the current threadId. That
            // may still be "null" if the lookup has not finished.
            startActivity(
                Intent(this@UserProfileActivity, ChatActivity::class.java)
                    .putExtras(this@UserProfileActivity.intent)
                    .putExtra("threadId", threadId)
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // 501 is the same request code createCallRequest passes to PermissionManager, which
            // links this result to that request.
            501 -> {
                // An empty result, as when the request is interrupted, counts as a denial. Every
                // requested permission must be granted for the call to go on.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    checkThreadIdAndCreateCall()
                } else {
                    D.showToastShort(this, "Permission Denial!\nCan't call anyone.")
                }
            }
        }
    }

    private fun createCallRequest(isVideoCall: Boolean) {
        this.isVideoCall = isVideoCall
        // Each pair is a permission and the reason text shown to the user. CAMERA is added only
        // for video calls, while RECORD_AUDIO is always requested.
        val permissions = ArrayList<Pair<String, String>>()
        if (isVideoCall) {
            permissions.add(Pair.create(Manifest.permission.CAMERA, "camera to capture your video"))
        }
        permissions.add(Pair.create(Manifest.permission.RECORD_AUDIO, "audio-recorder to send your voice"))

        // A false return is logged as a pending permission request. In that case the call resumes
        // later through onRequestPermissionsResult instead of here.
        if (!PermissionManager.requestMultiPermission(this, permissions, 501)) {
            Lg.d(TAG, "Permission Need and open a dialog for user")
        } else {
            checkThreadIdAndCreateCall()
        }
    }

    private fun checkThreadIdAndCreateCall() {
        // With a thread id already known the call starts at once. Otherwise
        // threadIdRequestAndCreateCall fetches one first and places the call on success.
        if (!U.isEmpty(threadId)) {
            createCall(isVideoCall)
        } else {
            threadIdRequestAndCreateCall(myUserName, targetUserNumber, isVideoCall)
        }
    }

    internal fun createCall(isVideoCall: Boolean) {
        // Stored in preferences. Any value other than "gsmIdle" blocks the in-app call.
        var gsmCallState = P.getGsmCallState(this)
        if (gsmCallState != "gsmIdle") {
            D.showDialog(this, "Can not connect this call",
                "A Dial call cannot be placed wile a GSM call is in progress. To place call via Dial, you must" +
                        "first end your current GSM call.", null, "I have no ongoing GSM Call", "Cancel",
                object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        // The dialog's positive action only resets the stored state to "gsmIdle".
                        // The call is not placed, so the user must tap the call button again.
                        P.setGsmCallState(this@UserProfileActivity, "gsmIdle")
                    }
                })
            return
        }

        // Read after showUserDetails rewrote the extra, so this is the normalized number.
        val calleeUsername = intent.getStringExtra("callee_username")
        val users_str = intent.getStringExtra("users_str")
        val intent = Intent(this, RtcActivity::class.java)
        if (!U.isEmpty(threadId)) {
            intent.putExtra("threadId", threadId)
        } else {
            intent.putExtra("threadId", "null")
            Lg.d(TAG, "ThreadId: $threadId")
        }
        intent.putExtra("threadType", "oneToOne")
        intent.putExtra("callerUsername", myUserName)
        val myDisplayName = P.getDisplayName(this)
        // The caller's display name falls back to the username when it is empty. The callee name
        // below falls back to the callee number.
        intent.putExtra("caller_name", if (U.isEmpty(myDisplayName)) myUserName else myDisplayName)
        intent.putExtra("callee_username", calleeUsername)
        val calleeDisplayName = calleeName
        intent.putExtra("callee_name", calleeDisplayName ?: calleeUsername)
        intent.putExtra("users_str", users_str)
        intent.putExtra("caller_pic_key", "")
        // "call_OUT" together with the caller and callee fields tells RtcActivity this is an
        // outgoing one-to-one call.
        intent.putExtra("call_IO", "call_OUT")
        intent.putExtra("isVideoCall", isVideoCall)
        startActivity(intent)

    }

    private val calleeName: String?
        get() {
            // Prefers the "name" extra and falls back to "threadTitle", then to an empty string
            // when both are missing.
            var name = intent.getStringExtra("name")
            if (U.isEmpty(name)) name = intent.getStringExtra("threadTitle") ?: ""
            return name
        }

    private fun threadIdRequestAndCreateCall(myUserName: String, targetUserNumber: String, isVideoCall: Boolean) {
        // A non-cancelable indeterminate dialog, so the user cannot act while the thread id lookup
        // is running.
        val builder = MaterialDialog.Builder(this).title("Initializing Call")
            .iconRes(R.mipmap.ic_launcher).theme(Theme.LIGHT)
            .progress(true, 0).cancelable(false).autoDismiss(false)
            .progressIndeterminateStyle(true)

        val icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_dark)
        val dialog = MaterialProgressDialog("Synchronizing with server ...", icon, builder)
        dialog.show()
        // Waits 300 ms on the main looper, then runs the lookup on a new worker thread. The dialog
        // is closed on both success and error.
        Handler().postDelayed({
            Thread(Runnable {
                getThreadId(myUserName, targetUserNumber, object : GenericCallbacks {
                    override fun onSuccess(vararg args: Any) {
                        // createCall reads the threadId field, which the success branch of
                        // getThreadId has just set.
                        createCall(isVideoCall)
                        dialog.cancel()
                    }

                    override fun onError(error: String?) {
                        dialog.cancel()
                        D.showToastShort(this@UserProfileActivity, "Try Again")
                    }
                })
            }).start()
        }, 300)
    }


    private class ProceedSipCallActor internal constructor() : D.DialogActor {
        override fun onAction(dialog: Dialog) {
        }
    }

    private fun configOutCall(sipPhoneNo: String?) {
        findViewById<Button>(R.id.btnOutCallPui).text = "Dial Out Call"
        // Read once, when the button is set up. A status change while this screen is open is not
        // seen by the click handler.
        val nidVerificationStatus = P.getNidVerificationStatus(this)
        findViewById<Button>(R.id.btnOutCallPui).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // SIP calls go ahead only when the SIP status is OK. Otherwise an unverified or
                // rejected NID leads to the NID prompt, and any other status shows a generic error
                // toast.
                when (S.sipStatus) {
                    SipStatus.OK -> proceedSipCall(sipPhoneNo)
                    else -> when (nidVerificationStatus) {
                        "rejected", "unverified" -> runOnUiThread(object : Runnable {
                            override fun run() {
                                showNidRegDialog()
                            }
                        })

                        else -> runOnUiThread(object : Runnable {
                            override fun run() {
                                D.showToastShort(this@UserProfileActivity, getString(R.string.something_wrong))
                            }
                        })
                    }
                }
            }
        })
    }

    internal fun proceedSipCall(sipPhoneNo: String?) {
        var gsmCallState: String? = P.getGsmCallState(this)
        // Same GSM-busy check as createCall, using string resources. Confirming only resets the
        // stored state and does not dial.
        if (gsmCallState != "gsmIdle") {
            var ongoingGsmCallTitle: String? = getString(R.string.ongoing_gsm_call_dialog_title_str)
            var ongoingGsmCallMsg: String? = getString(R.string.ongoing_gsm_call_dialog_msg_str)
            var ongoingGsmCallPositiveBtn: String? = getString(R.string.ongoing_gsm_call_dialog_positive_btn_str)
            D.showDialog(this@UserProfileActivity, ongoingGsmCallTitle!!,
                ongoingGsmCallMsg!!, null, ongoingGsmCallPositiveBtn!!,
                "Cancel", object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        P.setGsmCallState(this@UserProfileActivity, "gsmIdle")
                    }
                })
        } else {
            val intent = Intent(this, SipRtcActivity::class.java)
            intent.putExtra("sipInOrOut", "outgoing")
            intent.putExtra("username", sipPhoneNo)
            startActivity(intent)
            // This screen closes once the SIP call screen has been launched.
            finish()
        }
    }

    internal fun showNidRegDialog() {
        D.showDialog(this, "Can not call at this moment", "A Dial call cannot be placed outgoing call you must verify your profile" +
                " with NID", null, "Update nid", "Cancel",
            object : D.DialogActor {
                override fun onAction(dialog: Dialog) {
                    val intent = Intent(this@UserProfileActivity, OwnProfileActivity::class.java)
                    // CLEAR_TOP reuses an existing OwnProfileActivity in the task, removing the
                    // activities above it, instead of stacking a new copy.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_block, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_block -> {
                // The prompt and the action both follow isBlocked: an unblocked user is offered
                // blocking, a blocked one unblocking.
                val sblock = if (!isBlocked) "Are you sure to block this user?" else "Are you sure to unblock this user?"
                D.showDialog(this, "Dial", sblock, null, "Yes", "NO",
                    object : D.DialogActor {
                        override fun onAction(dialog: Dialog) {
                            // The flag changes only in the success callbacks of these calls.
                            // Cancelling or an API error leaves the menu as it was.
                            if (!isBlocked) blockNumbers(targetUserNumber) else unBlockNumber(targetUserNumber)
                            dialog.cancel()
                        }
                    },
                    object : D.DialogActor {
                        override fun onAction(dialog: Dialog) {
                            dialog.cancel()
                        }
                    }, false)
            }
            R.id.action_mute -> {
                val smute = if (muteFlag) "Are you sure to unmute this user?" else "Are you sure to mute this user?"
                D.showDialog(this, "Dial", smute, null, "Yes", "NO",
                    object : D.DialogActor {
                        override fun onAction(dialog: Dialog) {
                            if (muteFlag) unMuteThread(threadId) else muteThread(threadId)
                            dialog.cancel()
                        }
                    },
                    object : D.DialogActor {
                        override fun onAction(dialog: Dialog) {
                            dialog.cancel()
                        }
                    }, false)
            }
            else -> return false
        }
        // Handled ids fall through to the superclass. Unknown ids return false directly.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Both items are shown first, then hidden again below while no thread id is known. This
        // way each redraw starts from the same state.
        visibleOptionMenu(menu)
        if (!isBlocked) {
            menu?.findItem(R.id.action_block)?.setTitle(R.string.block)
            // Each state has its own action layout, so the item is shown through its custom view
            // and not just its title.
            menu?.findItem(R.id.action_block)?.setActionView(R.layout.menu_layout_block)
        } else {
            menu?.findItem(R.id.action_block)?.setTitle(R.string.unblock)
            menu?.findItem(R.id.action_block)?.setActionView(R.layout.menu_layout_unblock)
        }
        if (muteFlag) {
            menu?.findItem(R.id.action_mute)?.setTitle(R.string.unmute)
            menu?.findItem(R.id.action_mute)?.setActionView(R.layout.menu_layout_unmute)
        } else {
            menu?.findItem(R.id.action_mute)?.setTitle(R.string.mute)
            menu?.findItem(R.id.action_mute)?.setActionView(R.layout.menu_layout_mute)
        }
        if (U.isEmpty(threadId)) {
            invisibleOptionMenu(menu)
        }

        var blockMenuItem = menu?.findItem(R.id.action_block)
        var muteMenuItem = menu?.findItem(R.id.action_mute)
        // Items with a custom action view do not reach onOptionsItemSelected when their view is
        // tapped. These listeners send the tap there by hand. They are set again on every redraw
        // because the action views are replaced above.
        blockMenuItem?.actionView?.setOnClickListener {
            onOptionsItemSelected(blockMenuItem!!)
        }
        muteMenuItem?.actionView?.setOnClickListener {
            onOptionsItemSelected(muteMenuItem!!)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun invisibleOptionMenu(menu: Menu?) {
        menu?.findItem(R.id.action_block)?.isVisible = false
        menu?.findItem(R.id.action_mute)?.isVisible = false
    }

    private fun visibleOptionMenu(menu: Menu?) {
        menu?.findItem(R.id.action_block)?.isVisible = true
        menu?.findItem(R.id.action_mute)?.isVisible = true
    }

    /**
     * Uses the thread-level block API with the current threadId. On success isBlocked flips and
     * the menu is redrawn. On error the message is only logged and the state is unchanged.
     */
    private fun blockNumbers(blockNumber: String) {
        val dialog = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.blockNumbers(this, threadId, myUserName, blockNumber, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                isBlocked = true
                invalidateOptionsMenu()
                dialog.cancel()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, error.toString())
                dialog.cancel()
            }

        })
    }

    private fun unBlockNumber(unblockNumber: String) {
        val dialog = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.unBlockNumber(this, threadId, myUserName, unblockNumber, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                isBlocked = false
                invalidateOptionsMenu()
                dialog.cancel()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, error.toString())
                dialog.cancel()
            }

        })
    }

    /**
     * The parameter hides the field of the same name. The caller passes the field, so both hold
     * the same id.
     */
    private fun muteThread(threadId: String) {
        val dialog: AlertDialog = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.muteThread(this, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                Lg.d(TAG, "Mute successfully")
                muteFlag = true
                invalidateOptionsMenu()
                dialog.cancel()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, "Mute $error")
                dialog.cancel()
            }

        })
    }

    private fun unMuteThread(threadId: String) {
        val dialog: AlertDialog = Utils.setProgressDialog(this, "Please wait ..")
        ThreadHelper.unmuteThread(this, threadId, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                Lg.d(TAG, "Unmute Successfully")
                muteFlag = false
                invalidateOptionsMenu()
                dialog.cancel()
            }

            override fun onError(error: String?) {
                Lg.d(TAG, error.toString())
                dialog.cancel()
            }

        })
    }

    /**
     * Works with the platform blocked-number list, not the app's thread-level block. It needs
     * Android N or newer and a user allowed to block numbers, and any exception becomes a toast.
     */
    private fun handleBlockAction(item: MenuItem) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                BlockedNumberContract.canCurrentUserBlockNumbers(this)
            ) {

                val blockingNumber: String = intent.getStringExtra("callee_username") ?: ""

                if (U.isEmpty(blockingNumber)) {
                    D.showToastShort(this, "Invalid Number")
                } else if (BlockedNumberContract.isBlocked(this, blockingNumber)) {
                    BlockedNumberContract.unblock(this, blockingNumber)
                    item.title = getString(R.string.block)
                } else {
                    D.showDialog(this, "",
                        "Only GSM & SIP calls from $blockingNumber will be blocked, " +
                                "but you will still receive message & online calls from this user.\n\n" +
                                "Are you sure to block this number?", null, "BLOCK", "Cancel",
                        object : D.DialogActor {
                            override fun onAction(dialog: Dialog) {

                                try {
                                    dialog.dismiss()
                                    val values = ContentValues()
                                    values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, blockingNumber)
                                    val uri = contentResolver.insert(
                                        BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
                                    // insert returns a null Uri when no row was added, so the
                                    // title changes only when the number was really stored.
                                    if (uri != null) {
                                        item.title = getString(R.string.unblock)
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    D.showToastShort(this@UserProfileActivity, "Cannot block this number now.")
                                }
                            }
                        })
                }
            } else D.showToastShort(this, "Device does not support programmatic block.")
        } catch (e: Exception) {
            D.showToastShort(this, "Cannot block this number now.")
        }
    }

    private fun setHistoryList(userName: String) {
        findViewById<RecyclerView>(R.id.rvHistoryPui).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvHistoryPui).itemAnimator = DefaultItemAnimator()

        // The adapter starts empty. The item click listener does nothing.
        historyAdapter = CallHistoryAdapter(this, ArrayList<CallHistory>(), object : CallHistoryAdapter.ContactsAdapterListener {
            override fun onContactSelected(contact: CallHistory?) {

            }
        })

        findViewById<RecyclerView>(R.id.rvHistoryPui).adapter = historyAdapter

        val db = DatabaseManager(this@UserProfileActivity)
        // The LiveData is tied to this activity's lifecycle, so updates stop once it is destroyed.
        // Each emission replaces the whole adapter list with a copy.
        db.getCallHistory(userName).observe(this, object : Observer<List<CallHistory>> {
            override fun onChanged(history: List<CallHistory>?) {
                if (::historyAdapter.isInitialized && history != null) {
                    historyAdapter.replace(java.util.ArrayList(history))
                }
            }
        })
    }

    private fun showUserDetails(): OiiUser? {
        return showUserDetails(intent.getParcelableExtra<OiiUser>("_oii_user_item"))
    }

    private fun showUserDetails(oiiUser: OiiUser?): OiiUser? {
        val calleeUsername = intent.getStringExtra("callee_username") ?: ""
        val calleeUsernameInOiiFormat = U.parsePhoneNumberForOii(phoneUtil, calleeUsername)
        // Writes the normalized number back into the intent. createCall, handleBlockAction and
        // ChatActivity all read this rewritten value later.
        intent.putExtra("callee_username", calleeUsernameInOiiFormat)

        val name = ThreadHelper.getUserDisplayName(calleeUsernameInOiiFormat, phoneUtil)
        val phonebookName = if (intent.hasExtra("phonebook_name")) intent.getStringExtra("phonebook_name") ?: "" else ""

        setTitle(name)
        findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).title = name

        // Builds the subtitle from the number and the phonebook name. Example: name "Ann", number
        // "N", phonebook "Annie" gives "N (Annie) ". If the name already equals the number, the
        // number part is blank, and a phonebook name equal to the name is left out.
        val stringPhonebook = (if (name == calleeUsernameInOiiFormat) "" else calleeUsernameInOiiFormat) + if (name != phonebookName && phonebookName != "") " (" + phonebookName + ") " else ""
        findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).subtitle = stringPhonebook

        val phoneNumberOiiFormat = oiiUser?.phoneNumberOiiFormat
        var proPic = oiiUser?.getProPicUrl() ?: ""
        // Image sources are tried in order: the user's picture URL, then the stored profile file
        // id, then a local image, then the default drawable. Values that are not full URLs get
        // C.DEF_BUCKET_HEAD in front of them.
        if (U.notEmpty(proPic)) {
            proPic = if (!U.isValidUrl(proPic)) U.concatForUrl(C.DEF_BUCKET_HEAD, proPic) else proPic
            setProfileImage(findViewById<ImageView>(R.id.ivUserPui), proPic)
        } else {
            val profileFileId = UserPicHelper.getUserProfileFileId(phoneNumberOiiFormat)
            if (!U.isEmpty(profileFileId) && profileFileId != phoneNumberOiiFormat) {
                if (U.notEmpty(profileFileId) && profileFileId != phoneNumberOiiFormat) {
                    proPic = if (!U.isValidUrl(profileFileId)) U.concatForUrl(C.DEF_BUCKET_HEAD, profileFileId) else profileFileId
                    setProfileImage(findViewById<ImageView>(R.id.ivUserPui), proPic)
                } else
                    findViewById<ImageView>(R.id.ivUserPui).setImageResource(R.drawable.ic_user_rectangle)
            } else {
                val localImage = UserLocalImageHelper.getLocalImage(phoneNumberOiiFormat) ?: ""
                if (U.notEmpty(localImage) && localImage != phoneNumberOiiFormat) {
                    setProfileImage(findViewById<ImageView>(R.id.ivUserPui), localImage)
                } else
                    findViewById<ImageView>(R.id.ivUserPui).setImageResource(R.drawable.ic_user_rectangle)
            }
        }

        // Without a parcelled user the status starts as OFFLINE with no last-seen time, which
        // leaves the status line blank.
        val onlineStatus = oiiUser?.onlineStatus ?: OnlineStatus.OFFLINE
        val lastSeen = oiiUser?.lastSeen ?: ""
        showOnlineStatus(onlineStatus, lastSeen)
        return oiiUser
    }

    private fun showOnlineStatus(status: OnlineStatus, lastSeen: String) {
        // Clears the old icon and text first, so an earlier state never shows through a later one.
        findViewById<TextView>(R.id.tvOnlinePui).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        findViewById<TextView>(R.id.tvOnlinePui).text = ""
        when (status) {
            OnlineStatus.IN_APP -> {
                findViewById<TextView>(R.id.tvOnlinePui).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.online_circle_green, 0, 0, 0)
                findViewById<TextView>(R.id.tvOnlinePui).text = getString(R.string.online)
            }
            else -> {
                // Every status other than IN_APP, REACHABLE included, shows the red dot and
                // elapsed time, but only when a last-seen value exists.
                if (U.notEmpty(lastSeen)) {
                    findViewById<TextView>(R.id.tvOnlinePui).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.online_circle_red, 0, 0, 0)
                    val tmStamp = U.getTimeStampWithTimeZone(lastSeen)
                    val elapsedTime = U.getTimeElapsedAfterInMin(tmStamp)
                    val statusString = getString(R.string.offline) + " " + elapsedTime + " ago"
                    findViewById<TextView>(R.id.tvOnlinePui).text = statusString
                } else {
                    findViewById<TextView>(R.id.tvOnlinePui).text = ""
                }
            }
        }
    }

    private fun updateOnlineStatusFromSocket(response: JSONObject) {
        Lg.d(TAG, response.toString())
        // JSONObject.getString throws when a key is missing, so a payload without "username" or
        // "status" is not handled here.
        val username = response.getString("username")
        val status = response.getString("status")
        // Updates for any other user are ignored. The match is against the normalized target
        // number.
        if (targetUserNumber == username) {
            updateOnlineStatusOnUi(response)
        }
    }

    private fun updateOnlineStatusOnUi(response: JSONObject) {
        Lg.d(TAG, "Update Online status on UI")
        val status: OnlineStatus
        var lastSeen = ""
        // "inApp" and "reachable" also read "lastSeen". "offline" and unknown values keep it
        // blank, so they clear the status text.
        when (response.getString("status")) {
            "inApp" -> {
                status = OnlineStatus.IN_APP
                lastSeen = response.getString("lastSeen")
            }
            "reachable" -> {
                status = OnlineStatus.REACHABLE
                lastSeen = response.getString("lastSeen")
            }
            "offline" -> status = OnlineStatus.OFFLINE
            else -> status = OnlineStatus.OFFLINE
        }
        val finalLastSeen = lastSeen
        // The copy is captured for the lambda because this method runs on the EventBus background
        // thread.
        runOnUiThread { showOnlineStatus(status, finalLastSeen) }
    }

    internal fun getThreadId(myUserName: String, targetUserName: String, callback: GenericCallbacks? = null) {
        NavigationViewModel.getInstance().getThreadId(this, myUserName, targetUserName, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                // The thread id is the first callback argument. Once it is stored, the mute and
                // block lookups that need it are started, and only then is the caller's callback
                // run.
                threadId = args[0] as String
                getThreadDetails(threadId)
                getBlockDetails(myUserName, targetUserName)
                callback?.onSuccess()
            }

            override fun onError(error: String) {
                Lg.d(TAG, "Error:  $error")
                // The underlying error is logged, and callers get a fixed message instead.
                callback?.onError("ThreadId Not Found")
            }

        })
    }

    private fun getThreadDetails(threadId: String) {
        Lg.d(TAG, "ThreadDetails Called $threadId")
        // The callback arguments are positional: title, subtitle, icon, type, users, muted,
        // canPost. Only the muted flag at index 5 affects this screen.
        ThreadApis.getThreadDetails(this, threadId, false, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                val title = args[0] as String
                val subtitle = args[1] as String
                val iconUrl = args[2] as String
                val threadType = args[3] as String
                val users_str = (args[4]) as JSONArray
                val muted = args[5] as Boolean
                val canPost = args[6] as Boolean

                mute = muted
                Lg.d(TAG, "CanPost: " + canPost + "  Muted: " + muted)
                invalidateOptionsMenu()
            }

            override fun onError(error: String) {
            }
        })
    }


    private fun getBlockDetails(myUsername: String, username: String) {
        // The local blocked-username table gives an immediate answer for the menu. The server
        // reply below then overrides it.
        if (DatabaseManager(this).isUsernameIsBlocked(username) != null) {
            isBlocked = true
        } else {
            isBlocked = false
        }
        invalidateOptionsMenu()


        Lg.d(TAG, "BlockDetails myUsername : $myUsername ")
        ThreadApis.getBlockDetails(this, myUsername, username, object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                val `object` = args[0] as JSONObject
                val blocked = U.getBooleanJ(`object`, "blocked")
                // Sets isBlocked through the extension property, then keeps the local table in
                // line with the server by adding or removing the username.
                isBlockedCb = blocked
                if (blocked) {
                    DatabaseManager(this@UserProfileActivity).updateBlockedUsername(username)
                } else {
                    DatabaseManager(this@UserProfileActivity).deleteBlockUserName(username)
                }
                invalidateOptionsMenu()
            }

            override fun onError(error: String) {}
        })
    }

    private fun setProfileImage(imageView: ImageView, imageUrl: String) {

        // An empty value shows the default picture without a network load. Glide uses that same
        // picture when the load fails or the model is null, and a loading drawable while it is in
        // progress.
        if (U.isEmpty(imageUrl))
            imageView.setImageResource(R.drawable.pp_male_na)
        else
            Glide.with(this)
                .load(imageUrl)
                .apply(
                    RequestOptions.circleCropTransform()
                        .error(R.drawable.pp_male_na)
                        .fallback(R.drawable.pp_male_na)
                        .placeholder(R.drawable.pp_male_loading)
                )
                .into(imageView)
    }

}
