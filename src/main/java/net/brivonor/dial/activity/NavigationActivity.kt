/*
 * Runs the app's main screen: four tab pages (messages, call history, contacts, groups) in a
 * ViewPager, a navigation drawer with profile and balance, and floating buttons for dialing and
 * group creation. onCreate builds the drawer and pager. It then calls apiRequest, which asks for
 * contact, phone-state and location permissions, starts a throttled contact sync, and fetches
 * message threads, group threads, profile details and the blocked-username list. EventBus
 * subscribers are registered in onStart and unregistered in onDestroy; they route message, group,
 * SIP, network and navigation events into NavigationViewModel or the views, and
 * background-delivered events hop to the UI thread before touching views. Search text from the
 * SearchView or an ACTION_SEARCH intent is pushed to every SearchablePage fragment and saved as a
 * recent suggestion. Back presses unwind in order: drawer, filter, tab, then a double-press exit.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.app.SearchManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.SearchRecentSuggestions
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.apis.contacts.ContactSyncApis
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.BlockedUsername
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.BackgroundSipEnableEvent
import com.jalrilin.ducommcore.eventbus.GroupThreadListEvent
import com.jalrilin.ducommcore.eventbus.MessageThreadListEvent
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.eventbus.NetworkUpdatedEvent
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.helpers.LocationServiceHelper
import com.jalrilin.ducommcore.helpers.MissedCallHistoryHelper
import com.jalrilin.ducommcore.helpers.SipHelper
import com.jalrilin.ducommcore.interfaces.SearchablePage
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.Country
import com.jalrilin.ducommcore.notification.NotificationHelper
import com.jalrilin.ducommcore.service.ContactWatchService
import com.jalrilin.ducommcore.sip.DuLinphone
import com.jalrilin.ducommcore.sip.S
import com.jalrilin.ducommcore.sip.SipStatus
import com.jalrilin.ducommcore.sip.service.LinphoneService
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.Locale

import net.brivonor.dial.R
import net.brivonor.dial.App
import net.brivonor.dial.adapter.CountryRvAdapter
import net.brivonor.dial.apis.StickerApis
import net.brivonor.dial.fcm.FcmToken
import net.brivonor.dial.fragment.CallHistoryFragment
import net.brivonor.dial.fragment.ContactStickyFragment
import net.brivonor.dial.fragment.GroupThreadFragment
import net.brivonor.dial.fragment.MessageThreadFragment
import net.brivonor.dial.helpers.AutoStartPermissionHelper
import net.brivonor.dial.providers.OiiSearchSuggestionProvider
import net.brivonor.dial.helpers.PermissionManager
import net.brivonor.dial.paymentgateway.BalanceActivityDemo
import net.brivonor.dial.receiver.DeviceBootReceiver
import net.brivonor.dial.utils.Utils
import net.brivonor.dial.viewmodel.ChatMessageViewModel
import net.brivonor.dial.viewmodel.NavigationViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.linphone.core.LinphoneCore

/**
 * Acts as its own drawer item listener; configDrawer registers it on the NavigationView each time
 * the drawer is configured.
 */
class NavigationActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    internal var progress: Int = 0

    /**
     * The initial true is overwritten in onCreate from the "navigation_init" extra, whose default
     * is false, so a launch without that extra counts as unverified.
     */
    private var isCookieAlreadyVerified = true
    private lateinit var chatMessageViewModel: ChatMessageViewModel
    internal lateinit var context: Context
    lateinit var navigationViewModel: NavigationViewModel
    private lateinit var phoneUtil: PhoneNumberUtil
    /**
     * Counts back presses made at the root of the back chain; onBackPressed resets it to 0 about
     * 3.5 seconds after the first press, so two presses must fall inside that window to exit.
     */
    private var exitCount: Int = 0
    /**
     * The tab layout, pager and adapter stay null until setupViewPager runs inside
     * initNavigationActivity; handleSearchIntent tests pagerAdapter for null to know whether the
     * pages exist yet.
     */
    private var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null
    private var pagerAdapter: ViewPagerAdapter? = null
    private var searchView: SearchView? = null
    private var countryPos: Int = -1
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private var contactSyncProgressDialogState: String? = "read_contact"

    /**
     * Set true when a permission request reports not granted, meaning a system dialog is pending,
     * and cleared in onRequestPermissionsResult; while true, apiRequest skips asking again, so
     * repeated API_REQUEST or reconnect events do not stack permission dialogs.
     */
    private var isMultiPermissionDialogVisibleInUI: Boolean = false

    private var countryDialog: MaterialDialog? = null

    /**
     * Keeps the current drawer toggle because configDrawer runs again on every BALANCE_UPDATE; the
     * old toggle is removed before the new one is added, otherwise listeners would pile up on the
     * DrawerLayout.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    //Account manager
    private lateinit var mAccount: Account
    private val MAX_TRY = 3
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the activity live as soon as it is created; onResume sets the flag again, and
        // onPause and onDestroy clear it, so the flag tracks foreground visibility.
        P.setIsNavigationActivityLive(this, true)
        context = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // ViewModelProviders.of(this) scopes both view models to this activity, so they survive
        // configuration changes while the activity instance is recreated.
        navigationViewModel = ViewModelProviders.of(this).get(NavigationViewModel::class.java)
        chatMessageViewModel = ViewModelProviders.of(this).get(ChatMessageViewModel::class.java)
        navigationViewModel.setIsNavigationActivityRunning(true)
        // With DEFAULT_KEYS_SEARCH_LOCAL, unhandled typing on a hardware keyboard starts a local
        // search, which comes back as ACTION_SEARCH and is handled below and in onNewIntent.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL)
        phoneUtil = PhoneNumberUtil.createInstance(this)
        // Read before apiRequest so the branch below knows whether to initialise the app first.
        isCookieAlreadyVerified = intent.getBooleanExtra("navigation_init", false)
        Lg.d(TAG, " Session Cookie Verified:  $isCookieAlreadyVerified")
        navigationViewModel.setLiveContactListSync(false)
        // configDrawer installs the toolbar as the action bar. initNavigationActivity must build
        // the pager before anything reads tabLayout or pagerAdapter.
        configDrawer()
        initNavigationActivity()
        // Both branches call apiRequest; only the verified case first calls App.initApp with true.
        if (isCookieAlreadyVerified) {
            App.getInstance().initApp(isCookieAlreadyVerified)
            apiRequest()
        } else {
            apiRequest()
        }
        // Paints the dial button and status LED from the last known registration state, so the
        // screen is correct before a new REG_STATE SipEvent arrives.
        setOnlineStatus(S.registrationState)
        SipHelper.sipRegistration(context)
        // A launch from a chat push calls initApp and apiRequest again, so apiRequest can run
        // twice in one onCreate; the permission flag and the sync interval in syncContacts keep
        // the second pass from requesting or syncing twice.
        if (intent.getBooleanExtra("openChatActivityFromPush", false)) {
            App.getInstance().initApp(isCookieAlreadyVerified)
            apiRequest()
        }
        AutoStartPermissionHelper.getAutoStartPermission(this)
        StickerApis.syncPacks(context, Rester.ResterPack(this))
        // Handles a search that launched this activity; searches arriving while it already exists
        // come through onNewIntent instead.
        if (Intent.ACTION_SEARCH == intent.action) {
            handleSearchIntent(intent)
        }
        sendLocationToServer()
        // value[0] must be an Int count; a notification is shown only when it is positive. For
        // example, 3 produces the text "3 missed calls", while 0 shows nothing. Errors are
        // ignored.
        MissedCallHistoryHelper.fetchSipMissedCalls(this, null, null, null, object : GenericCallbacks {
            override fun onSuccess(vararg value: Any?) {
                val missedCount = value[0] as Int
                if (missedCount > 0) {
                    NotificationHelper(context).showNotificationSipMissedCall(context, "$missedCount missed calls")
                }
            }

            override fun onError(message: String?) {
            }
        })
    }


    /**
     * In BACKGROUND mode EventBus calls this off the main thread, so any branch that touches views
     * wraps the work in runOnUiThread. Each handled type returns early; a null type or an unlisted
     * one falls through to the error log at the end.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: NavigationActivityEvent) {
        event.type?.let {
            when (it) {
                C.NavigationActivityEventType.API_REQUEST -> {
                    Lg.d(TAG, "API_REQUEST NavigationActivityEvent got msg: ${event.message}")
                    // Safe to call from this background thread because
                    // checkContactPhoneStateLocationPermission moves the permission request onto
                    // the UI thread itself.
                    apiRequest()
                    return
                }

                C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER -> {
                    Lg.d(TAG, "REFRESH_AFTER_UPDATE_OII_USER NavigationActivityEvent got msg: ${event.message}")
                    showUpdatedOiiUser()
                    return
                }

                C.NavigationActivityEventType.NEW_MISSED_CALL -> {
                    Lg.d(TAG, "NEW_MISSED_CALL NavigationActivityEvent got ${event.message}")
                    // Index 1 is the History tab, given the order in which setupViewPager adds the
                    // pages.
                    this@NavigationActivity.runOnUiThread { viewPager?.setCurrentItem(1) }
                    return
                }

                C.NavigationActivityEventType.UPDATE_MSG_AND_GROUP_THREADLIST -> {
                    Lg.d(TAG, "UPDATE_MSG_AND_GROUP_THREADLIST NavigationActivityEvent got ")
                    navigationViewModel.updateMsgAndGroupThreadLiveData()
                    return
                }

                C.NavigationActivityEventType.UPDATE_USER_CACHE -> {
                    Lg.d(TAG, "UPDATE_USER_CACHE NavigationActivityEvent got msg: ${event.message}")
                    navigationViewModel.setUserItemLiveData()
                    return
                }

                // Opens the access screen and finishes this activity, so the back button cannot
                // return to the main screen afterwards.
                C.NavigationActivityEventType.CLOSE_NAVIGATION_ACTIVITY -> {
                    Lg.d(TAG, "CLOSE_NAVIGATION_ACTIVITY NavigationActivityEvent got  msg:${event.message}")
                    val intent: Intent = if ("googleSms" == "fbSms") {
                        Intent(this@NavigationActivity, Access2Activity::class.java)
                    } else {
                        Intent(this@NavigationActivity, Access2ActivityWithGoogle::class.java)
                    }

                    startActivity(intent)
                    finish()
                    return
                }

                // Clears the contact sync live flag that showContactReadProgressBar set when a
                // first-time sync started.
                C.NavigationActivityEventType.STOP_CONTACT_SYNC_PROGRESS_BAR -> {
                    dismissProgressBar()
                    return
                }

                else -> {
                }
            }
        }

        Lg.e(TAG, "Unknown NavigationActivityEvent")
    }


    /**
     * MAIN_ORDERED delivers on the main thread but always queues the event, even when posted from
     * the main thread, so the poster is never blocked and events run in post order. Each message
     * thread event is forwarded to the matching view model method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: MessageThreadListEvent) {
        event.type?.let {
            when (event.type) {

                C.MsgThreadListEventType.ON_MSG_RECEIVED -> {
                    Lg.d(TAG, "ON_MSG_RECEIVED MessageThreadListEvent got")
                    navigationViewModel.onMessageThreadReceived(event)
                    return
                }

                C.MsgThreadListEventType.ON_MSG_SEND -> {
                    Lg.d(TAG, "ON_SEND MessageThreadListEvent got")
                    navigationViewModel.onMessageSend(event)
                    return
                }

                C.MsgThreadListEventType.ON_MSG_READ -> {
                    Lg.d(TAG, "ON_MESSAGE_READ MessageThreadListEvent got")
                    navigationViewModel.onMessageThreadMessageRead(event)
                    return
                }

                C.MsgThreadListEventType.ON_MSG_DELETE -> {
                    Lg.d(TAG, "ON_MESSAGE_DELETE MessageThreadListEvent got")
                    navigationViewModel.onMessageThreadContentDeleted(event)
                    return
                }

                // After a reconnect, the view model is reset and then apiRequest runs again to
                // refetch threads, profile, block list and, if due, contacts.
                C.MsgThreadListEventType.ON_RECONNECT -> {
                    Lg.d(TAG, "ON_RECONNECT MessageThreadListEvent got")
                    navigationViewModel.onReconnect()
                    apiRequest()
                    return
                }

                else -> {
                }
            }
        }
        Lg.e(TAG, "Unknown MessageThreadListEvent got")
    }


    /**
     * Mirrors the message thread handler for group threads. Unlike ON_RECONNECT for messages, the
     * group reconnect only informs the view model and does not rerun apiRequest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: GroupThreadListEvent) {
        event.type?.let {
            when (event.type) {
                C.GroupThreadListEventType.ON_MSG_RECEIVED -> {
                    Lg.d(TAG, "ON_MESSAGE_RECEIVED GroupThreadList event got")
                    navigationViewModel.onGroupMessageReceived(event)
                    return
                }

                C.GroupThreadListEventType.ON_MSG_READ -> {
                    Lg.d(TAG, "ON_MESSAGE_READ GroupThreadList event got")
                    navigationViewModel.onGroupMessageRead(event)
                    return
                }

                C.GroupThreadListEventType.ON_RECONNECT -> {
                    Lg.d(TAG, "ON_RECONNECT GroupThreadList event got")
                    navigationViewModel.onGroupReconnect()
                    return
                }

                C.GroupThreadListEventType.ON_MSG_SEND -> {
                    Lg.d(TAG, "ON_SEND GroupThreadList event got")
                    navigationViewModel.onGroupMessageSend(event)
                    return
                }

                C.GroupThreadListEventType.ON_MSG_DELETE -> {
                    Lg.d(TAG, "ON_MESSAGE_DELETE GroupThreadList event got")
                    navigationViewModel.onGroupThreadContentDeleted(event)
                    return
                }

                else -> {
                }
            }
        }
        Lg.e(TAG, "Unknown GroupThreadListEvent got")
    }



    /**
     * Delivered on a background thread; setOnlineStatus and the balance branch both switch to the
     * UI thread before touching views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: SipEvent) {
        event.type?.let {
            when (it) {
                C.SipEventType.REG_STATE -> {
                    Lg.d(TAG, "REG_STATE SipEvent got")
                    val regState = event.regState
                    // Stores the new state before setOnlineStatus runs, so later readers of
                    // S.registrationState, such as the call in onCreate, see the latest value.
                    S.registrationState = regState
                    setOnlineStatus(regState)
                    return
                }

                C.SipEventType.BALANCE_UPDATE -> {
                    Lg.d(TAG, "BALANCE_UPDATE SipEvent got")
                    // Skipped once the activity is finishing or destroyed, since configDrawer
                    // looks up views and reinstalls the toolbar. Rebuilding the drawer refreshes
                    // the balance text in the menu.
                    if (!isFinishing && !isDestroyed) {
                        this@NavigationActivity.runOnUiThread { configDrawer() }
                    }
                    return
                }

                else -> {
                }
            }
        }
        Lg.e(TAG, "Unknown SipEvent got")
    }

    /**
     * Runs on the main thread through the ordered queue; the enabled flag is passed to
     * handleBackgroundSipEnableEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: BackgroundSipEnableEvent) {
        event.type?.let {
            when (it) {
                C.BackgroundSipEnableEventType.BACKGROUND_SIP_SERVICE_ENABLED -> {
                    Lg.d(TAG, "BACKGROUND_SIP_SERVICE_ENABLED BackgroundSipEnabledEvent got")
                    handleBackgroundSipEnableEvent(event.isEnabled)
                    return
                }

                else -> {
                }
            }
        }
        Lg.e(TAG, "Unknown BackgroundSipEnableEvent Got")
    }

    /**
     * Any network connection change leads to a new SIP registration attempt through
     * handleNetConnectionUpdatedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: NetworkUpdatedEvent) {
        event.type?.let {
            when (it) {
                C.NetworkUpdatedEventType.NET_CONNECTION_UPDATED -> {
                    Lg.d(TAG, "NET_CONNECTION_UPDATED NetworkUpdatedEvent Got ")
                    handleNetConnectionUpdatedEvent(event.isEnabled)
                    return
                }

                else -> {
                }
            }
        }
        Lg.d(TAG, "Unknown NetworkUpdatedEvent Got")
    }

    /**
     * The colours are chosen from S.sipStatus, not from the regState argument, which is only
     * stored. OK gives a primary tint and the connected LED; PROGRESSING gives the warning tint
     * and the in-progress LED; FAILED and NONE give the base tint and the error LED; CLEARED gives
     * the base tint and the disconnected LED; any other status leaves both views as they were.
     */
    private fun setOnlineStatus(regState: LinphoneCore.RegistrationState) {
        Lg.d(TAG, "RegState: $regState")
        val activity: Activity = this@NavigationActivity
        S.registrationState = regState
        // Called from the background SipEvent handler, so the view updates are posted to the UI
        // thread.
        this.runOnUiThread {
            when (S.sipStatus) {
                SipStatus.OK -> {
                    val fab = findViewById<FloatingActionButton>(R.id.fabDial)
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary))
                    val onlineStatusIv = findViewById<ImageView>(R.id.onlineStatus)
                    onlineStatusIv.setImageDrawable(ContextCompat.getDrawable(this@NavigationActivity, R.drawable.led_connected))
                }


                SipStatus.PROGRESSING -> {
                    val fab = findViewById<FloatingActionButton>(R.id.fabDial)
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.warning_color))
                    val onlineStatusIv = findViewById<ImageView>(R.id.onlineStatus)
                    onlineStatusIv.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.led_inprogress))
                }


                SipStatus.FAILED -> {
                    val fab = findViewById<FloatingActionButton>(R.id.fabDial)
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.base))
                    val onlineStatusIv = findViewById<ImageView>(R.id.onlineStatus)
                    onlineStatusIv.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.led_error))
                }


                SipStatus.NONE -> {
                    val fab = findViewById<FloatingActionButton>(R.id.fabDial)
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.base))
                    val onlineStatusIv = findViewById<ImageView>(R.id.onlineStatus)
                    onlineStatusIv.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.led_error))
                }


                SipStatus.CLEARED -> {
                    val fab = findViewById<FloatingActionButton>(R.id.fabDial)
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.base))
                    val onlineStatusIv = findViewById<ImageView>(R.id.onlineStatus)
                    onlineStatusIv.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.led_disconnected))
                }

                else -> {
                }
            }
        }
    }

    private fun removeAllSipWithOutCurrent() {
        DuLinphone.removeAccount(P.getSipNumber(context))
        Lg.e("TAG", "logout")
    }

    /*
* drawer ***********
* */
    private fun configDrawer() {
        // Runs on every configDrawer call, so a balance update also reinstalls the toolbar as the
        // support action bar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitleMargin(0, 0, 0, 0)
        setSupportActionBar(toolbar)

        if (this.supportActionBar != null) {
            this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Links the toolbar's navigation icon to the drawer so that tapping it opens and closes
        // the drawer with the open and close descriptions.
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        Lg.d(TAG, "Drawer layout :  ${if (drawer != null) "not null" else "null"}")
        drawerToggle?.let { drawer.removeDrawerListener(it) }
        drawerToggle = toggle
        drawer.addDrawerListener(toggle)
        // Aligns the toggle icon with the drawer's current open or closed state; without this a
        // freshly built toggle could show the wrong icon.
        toggle.syncState()


        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        val menuItemMyBalance = navigationView.menu.findItem(R.id.nav_my_balance)
        // The balance menu item must have a TextView action view, otherwise this cast throws a
        // ClassCastException. Its text is the currency followed by the balance rounded by
        // U.roundBalanceToTwoFloatingPoints.
        val itemBalance = MenuItemCompat.getActionView(menuItemMyBalance) as TextView
        itemBalance.gravity = Gravity.CENTER_VERTICAL
        itemBalance.setTypeface(null, Typeface.BOLD)
        itemBalance.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        itemBalance.text = P.getCurrency(this) + U.roundBalanceToTwoFloatingPoints(P.getBalance(this))


        // Header view 0 is the only one the code reads; onResume uses the same index to refresh
        // it.
        val headerView = navigationView.getHeaderView(0)

        setDrawerProfileInfo(headerView)

        headerView.findViewById<View>(R.id.btnEditProfileDrawer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    drawer.closeDrawer(navigationView)
                    val intent = Intent(this@NavigationActivity, OwnProfileActivity::class.java)
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an OwnProfileActivity that is already in the
                    // task and clears any activities above it, instead of stacking a second
                    // profile screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@NavigationActivity.startActivity(intent)
                }
            })
    }

    /**
     * Called from configDrawer and from every onResume, so profile edits made elsewhere show up
     * when the user returns.
     */
    private fun setDrawerProfileInfo(headerView: View) {
        val tvUserNameDrawer = headerView.findViewById<TextView>(R.id.tvUserNameDrawer)
        val tvDetailsDrawer = headerView.findViewById<TextView>(R.id.tvDetailsDrawer)

        val displayName = P.getDisplayName(context)
        val oii = P.getUserName(context)
        // A non-empty display name that differs from the username becomes the title, with the
        // username as a second line. Otherwise the title is "+" followed by the username and the
        // second line is hidden; for example, an empty display name with username 8801700000000
        // shows "+8801700000000".
        if (!U.isEmpty(displayName) && displayName != oii) {
            tvUserNameDrawer.text = displayName
            tvDetailsDrawer.visibility = View.VISIBLE
            tvDetailsDrawer.text = oii
        } else {
            tvUserNameDrawer.text = "+$oii"
            tvDetailsDrawer.visibility = View.GONE
        }

        val tvSipDrawer = headerView.findViewById<TextView>(R.id.tvSipDrawer)
        // Cleared first so that when the SIP number is empty the line shows nothing.
        tvSipDrawer.text = ""
        var sip = P.getSipNumber(context)
        Lg.d(TAG, "Sip number: $sip")
        if (!U.isEmpty(sip)) {
            try {
                // Inserts a dash after the fifth character; for example "0961234567" becomes
                // "09612-34567", and exactly five characters such as "12345" give "12345-". A
                // shorter value makes substring throw, and the catch leaves the number unchanged.
                sip = sip!!.substring(0, 5) + "-" + sip.substring(5)
            } catch (e: Exception) {
            }

            tvSipDrawer.text = "Dial IP Phone: $sip"
        }

        val ivUserDrawer = headerView.findViewById<ImageView>(R.id.ivUserDrawer)

        var profilePic = P.getProfilePic(context)
        // A value that is not a valid URL is treated as a path and joined onto C.DEF_BUCKET_HEAD
        // to form the image address.
        if (!U.isValidUrl(profilePic)) {
            profilePic = U.concatForUrl(C.DEF_BUCKET_HEAD, profilePic)
        }
        Lg.d(TAG, "Profile Url: $profilePic")

        // Glide crops the image to a circle, shows the loading placeholder while fetching, uses
        // the fallback for a null address and shows the error image when the load fails.
        Glide.with(this@NavigationActivity).load(profilePic)
            .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.pp_male_loading).fallback(R.drawable.pp_male_na)
                .error(R.drawable.pp_male_na)).into(ivUserDrawer)

    }

    private fun setUpFabDialClickListener() {
        val fabDial = findViewById<FloatingActionButton>(R.id.fabDial)
        fabDial.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only the OK status opens the dialer. PROGRESSING shows a warning snackbar and
                // then runs the NID check; every other status runs only the NID check, which may
                // show the registration dialog.
                when (S.sipStatus) {
                    SipStatus.OK -> {
                        val intent = Intent(this@NavigationActivity, DialActivity::class.java)
                        // Passes the literal string "null" as the username extra, not a null
                        // value.
                        intent.putExtra("username", "null")
                        this@NavigationActivity.startActivity(intent)
                    }

                    SipStatus.PROGRESSING -> {
                        val snackBarLayout = findViewById<CoordinatorLayout>(R.id.colNavView)
                        D.showWarningSnackBar(
                            snackBarLayout, "Registration is in progress ..."
                        )
                        checkNidVerificationStatus(false)
                    }

                    else -> checkNidVerificationStatus(false)
                }
            }
        })
    }

    /**
     * "verified" and "pending" open the balance screen only when called for the balance page, and
     * do nothing otherwise. "unverified" and "rejected" show the NID dialog, and any other status
     * is only logged. Because onResume calls this with false, an unverified or rejected user sees
     * the dialog on every resume.
     */
    private fun checkNidVerificationStatus(isForBalancePage: Boolean) {
        val verificationStatus = P.getNidVerificationStatus(context)

        Lg.d(TAG, "Check NidVerification isForBalancePage $isForBalancePage,  Status: $verificationStatus")
        when (verificationStatus) {
            "verified", "pending" -> {
                Lg.d(TAG, "Nid Verification Status: $verificationStatus")

                if (isForBalancePage) {
                    Lg.d(TAG, "Nid Verification Status for balance page: $verificationStatus")
                    val intent = Intent(this@NavigationActivity, BalanceActivityDemo::class.java)
                    startActivity(intent)

                }
            }

            "unverified", "rejected" -> showNidRegDialog()

            else -> Lg.d(TAG, "NID Verification unusual Status: $verificationStatus")
        }
    }

    private fun showNidRegDialog() {
        // Only the positive button has an action, which opens the user's own profile with
        // CLEAR_TOP; Cancel passes no action.
        D.showDialog(
            context, getString(R.string.nid_update_dialog_title_str), "Dial " + getString(R.string.nid_update_dialog_msg_str),
            null, getString(R.string.nid_update_dialog_positive_btn_str), "Cancel", object : D.DialogActor {
                override fun onAction(dialog: Dialog) {
                    val intent = Intent(this@NavigationActivity, OwnProfileActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@NavigationActivity.startActivity(intent)
                }
            }
        )
    }
//    end ********* drawer

    /*
    *************
    * main ui init
    * ***********
    * */
    private fun initNavigationActivity() {

        // Must run first: the tab listener below and configFabs dereference tabLayout, which
        // setupViewPager assigns.
        setupViewPager()


        setUpFabDialClickListener()

        // The intent is built once and reused for every tap on the create-group button.
        val createGroupIntent = Intent(this@NavigationActivity, CreateGroupActivity::class.java)
        createGroupIntent.putExtra("title", getString(R.string.group_create_str))
        val fabCreate = findViewById<FloatingActionButton>(R.id.fabCreateGroup)
        fabCreate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@NavigationActivity.startActivity(createGroupIntent)
            }
        })

        // Switching tabs updates which floating button is shown, so the create-group button
        // appears only on the Groups page.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                this@NavigationActivity.configFabs(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Starts on the Messages page and sets the buttons for it without waiting for a tab
        // selection callback.
        this.setCurrentPage(0)
        this.configFabs(0)

        enableBootReception()
    }

    private fun enableBootReception() {
        val receiver = ComponentName(this, DeviceBootReceiver::class.java)
        // Enables the boot receiver component at runtime; DONT_KILL_APP keeps the app's process
        // running while the component state changes.
        packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /**
     * Change the visibility of the fabs based on tabs
     */
    private fun configFabs(
        position: Int = tabLayout!!.selectedTabPosition,
        fabContactAdd: FloatingActionButton = findViewById(R.id.fabAddMsg),
        fabDial: FloatingActionButton = findViewById(R.id.fabDial),
        fabCreateGroup: FloatingActionButton = findViewById(R.id.fabCreateGroup)
    ) {


        // The add-message button is hidden on every tab.
        fabContactAdd.hide()

        // Position 3 is the Groups tab, which shows create-group and hides dial; every other tab
        // shows dial and hides create-group. The default arguments read the selected tab when
        // called, so onResume's configFabs() reflects the current tab.
        if (position != 3) {
            if (!fabDial.isShown) {
                fabDial.show()
            }

            fabCreateGroup.hide()
        } else {
            if (!fabCreateGroup.isShown) {
                fabCreateGroup.show()
            }

            fabDial.hide()
        }
    }


    private fun showCountrySelector(et: EditText, tv: TextView, iv: ImageView) {
        val countryList = Country.allCountryList

        if (countryPos < 0) {
            countryPos = Country.getBDPos(countryList)
        }

        countryDialog = MaterialDialog.Builder(this@NavigationActivity).title("Regional Phone Codes")
            .items(countryList).theme(Theme.LIGHT)
            .adapter(CountryRvAdapter(countryList, object : SimpleCallback<Any> {
                override fun callback(obj: Any) {
                    callback(obj as Int)
                }

                fun callback(item: Int) {
                    val country = countryList[item] as Country
                    Lg.e(TAG, "Selected Country: $country")
                    val maxLength: Int =
                        if ("880" == country.phonePrefix || "bd" == country.countryCode) {
                            11
                        } else {
                            12
                        }
                    et.filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))

                    tv.text = country.phonePrefix
                    val nameShort = if (country.countryCode != null) country.countryCode!!.toLowerCase(Locale.ENGLISH) else ""
                    val resId = Utils.getResId("flag_" + if (U.isEmpty(nameShort)) "bd" else nameShort)
                    iv.setImageResource(resId)
                    countryPos = item
                    if (countryDialog != null) {
                        countryDialog!!.dismiss()
                    }
                }
            }), LinearLayoutManager(this@NavigationActivity)).show()
    }


    /**
     * Call all api requests and sync the user's phone book
     */
    private fun apiRequest() {
        // Checks the FCM token and sends it before any other request.
        FcmToken.checkFcmTokenAndSend(context, this)
        Lg.d(TAG, "Api Request")

        //Request the permissions, then sync the phone book contacts
        if (!isMultiPermissionDialogVisibleInUI) {
            // A success callback means the permissions are in place, so contacts are synced right
            // away. An error means the system dialog is showing, and the sync then waits for
            // onRequestPermissionsResult.
            checkContactPhoneStateLocationPermission(object : GenericCallbacks {
                override fun onSuccess(vararg value: Any) {
                    syncContacts()
                }

                override fun onError(message: String?) {
                    isMultiPermissionDialogVisibleInUI = true
                }
            })
        }

        //Sync message threads and group threads in background
        navigationViewModel.getMsgThreadListLatestFromApi()
        // Message and group thread lists are fetched through the view model; the view model owns
        // their results, not this activity.
        navigationViewModel.getGroupThreadListLatestFromApi()
        // Fetches the user's profile details; both callbacks are empty, so a failure here leaves
        // the cached profile unchanged.
        ProfileApis.getMyProfileDetailsStoreSharePref(context, object : GenericCallbacks {
            override fun onSuccess(vararg value: Any) {

            }

            override fun onError(message: String?) {
            }
        })
        // Refreshes the blocked list for the username currently read from P.getUserName.
        getBlockedUsernameList(P.getUserName(context))
    }


    private fun showUpdatedOiiUser() {
        // Reached from the background EventBus thread through REFRESH_AFTER_UPDATE_OII_USER; the
        // work is delegated to the view model.
        navigationViewModel.updateUiAfterSync()
        navigationViewModel.setOnlineStatusChangedListener()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {

            PERM_REQ_CODE_CONTACTS_PHONE_STATE_LOCATION -> {
                Lg.d(TAG, "onRequestPermissionsResult: ")

                // The permissions and grantResults arrays are parallel, so index i pairs each
                // permission with its result.
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    val grantResult = grantResults[i]
                    readWhichPermissionGranted(permission, grantResult)
                }
                // Cleared after the results arrive, so the next apiRequest may ask again for
                // anything still denied.
                isMultiPermissionDialogVisibleInUI = false
            }

            else -> Lg.e(TAG, "Unknown Request code")
        }
    }

    private fun readWhichPermissionGranted(permission: String?, grantResult: Int) {
        val isGranted = grantResult == PackageManager.PERMISSION_GRANTED
        Lg.d(TAG, "$permission Read  isGranted: $isGranted")
        // Only READ_CONTACTS and ACCESS_FINE_LOCATION trigger follow-up work, a contact sync and a
        // location upload; the other permission results are only logged.
        when (permission) {
            Manifest.permission.READ_CONTACTS -> {
                if (isGranted) {
                    syncContacts()
                }
            }
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                if (isGranted) {
                    sendLocationToServer()
                }
            }
        }
    }

    /**
     * Builds permission and rationale pairs and asks for them together under one request code. A
     * false return from requestMultiPermission reports onError, and a true return reports
     * onSuccess with no values. The call is posted to the UI thread because apiRequest can run on
     * an EventBus background thread.
     */
    private fun checkContactPhoneStateLocationPermission(callbacks: GenericCallbacks) {
        val perList = ArrayList<Pair<String, String>>()
        // String.format places the app name into the contact rationale string.
        perList.add(Pair.create(Manifest.permission.READ_CONTACTS, String.format(getString(R.string.contact_permission_str_1), "Dial")))
        perList.add(Pair.create(Manifest.permission.WRITE_CONTACTS, "write your contacts about the Dial users"))
        perList.add(Pair.create(Manifest.permission.READ_PHONE_STATE, getString(R.string.phone_state_permission_str)))
        perList.add(Pair.create(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_str)))
        this.runOnUiThread {
            if (!PermissionManager.requestMultiPermission(this@NavigationActivity, perList, PERM_REQ_CODE_CONTACTS_PHONE_STATE_LOCATION)) {
                callbacks.onError("Permission not granted")
            } else {
                callbacks.onSuccess()
            }
        }

    }

    /**
     * Get last know location from fused client and sending the location onto the server via api
     */
    private fun sendLocationToServer() {
        val permList = ArrayList<Pair<String, String>>()
        permList.add(Pair.create(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_str)))
        val activity: Activity = this
        // Only checks the permission and never requests it; without it the location step is
        // skipped and only an error is logged.
        val isPermGranted = PermissionManager.checkIsPermissionGranted(activity, permList)
        if (isPermGranted) {
            Lg.d(TAG, "Location Permission is granted")
            // The lateinit client is assigned only here, after the permission check, so no other
            // code path touches it before this method runs with permission granted.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

            LocationServiceHelper.getLastLocationAndSend(context, activity, mFusedLocationClient, false)
        } else {
            Lg.e(TAG, "Location permission is not granted")
        }
    }

    private fun startContactWatcherService() {
        val contactWatchIntent = Intent(this, ContactWatchService::class.java)
        try {
            // On newer Android versions, starting a background service while the app is not in the
            // foreground can throw; the catch only prints the stack trace and lets the contact
            // sync continue.
            startService(contactWatchIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Check if contact sync is running or its not time yet, then calls contactSync
     */
    private fun syncContacts() {
        Lg.d(TAG, "syncContact()")
        startContactWatcherService()

        var hasContactSyncing = false
        var created = 0L
        // Any sync reported by ContentResolver.getCurrentSyncs, whatever its account or authority,
        // marks a sync as running.
        for (syncInfo in ContentResolver.getCurrentSyncs()) {
            Lg.d(TAG, "SyncInfo Account: " + syncInfo.account + " Authority: " + syncInfo.authority + " startTime: " + syncInfo.startTime)
            val timeStamp = syncInfo.startTime
            if (created < timeStamp) {
                created = timeStamp
            }
            hasContactSyncing = true
        }

        val currentTimeStamp = System.currentTimeMillis()
        // 600000 ms is ten minutes. If the last sync time is T, a call at T+599999 is skipped and
        // one at T+600000 proceeds, but only when no sync is currently running.
        if (currentTimeStamp >= P.getLastContactSyncTime(context) + 600000 && !hasContactSyncing) {
            contactSyncOnDemand()
        } else {
            Lg.d(TAG, "ContactSync Interval not complete yet")
        }
    }

    /*
    *
    * main ui init end ************
    * */
    /**
     * Mark the contact list sync as running
     */
    private fun showContactReadProgressBar() {
        // Raises the view model's live sync flag; STOP_CONTACT_SYNC_PROGRESS_BAR later clears it
        // through dismissProgressBar.
        contactSyncProgressDialogState = "read_contact"
        navigationViewModel.setLiveContactListSync(true)
    }

    /**
     * Mark the contact list sync as finished
     */
    private fun dismissProgressBar() {
        navigationViewModel.setLiveContactListSync(false)
    }

    private fun setupViewPager() {
        viewPager = findViewById(R.id.viewpager)
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        // The order of addFrag calls sets the indices 0 Messages, 1 History, 2 Contacts and 3
        // Groups, which NEW_MISSED_CALL, onResume, configFabs and doSearch rely on.
        pagerAdapter!!.addFrag(MessageThreadFragment.newInstance(), "Messages", R.drawable.ic_message_white_24dp)
        pagerAdapter!!.addFrag(CallHistoryFragment.newInstance(), "History", R.drawable.ic_call_white_24dp)
        pagerAdapter!!.addFrag(ContactStickyFragment.newInstance("NavigationActivity"), "Contacts", R.drawable.ic_contacts_white_24dp)
        pagerAdapter!!.addFrag(GroupThreadFragment.newInstance(), "Groups", R.drawable.ic_group_white_24dp)
        viewPager!!.adapter = pagerAdapter
        // With a limit of 4 and only four pages, every fragment stays attached, so a search
        // reaches pages that are not visible and switching tabs keeps each page's state.
        viewPager!!.offscreenPageLimit = 4

        tabLayout = findViewById(R.id.tabs)
        // setupWithViewPager creates one tab per adapter page using its title; the loop below
        // replaces each tab with a custom icon and title view.
        tabLayout!!.setupWithViewPager(viewPager)

        for (i in 0 until tabLayout!!.tabCount) {
            val tab = tabLayout!!.getTabAt(i)
            if (tab != null) {
                tab.customView = this.getTabView(pagerAdapter!!.getPageTitle(i), pagerAdapter!!.getTabIconId(i))
            }
        }
    }

    private fun getTabView(title: CharSequence, iconResId: Int): View {
        // Inflated with no parent, so the root's layout params are not applied; the TabLayout
        // sizes the view itself.
        val view = LayoutInflater.from(this).inflate(R.layout.tab_item, null, false)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitleTab)
        tvTitle.text = title

        val ivIcon = view.findViewById<ImageView>(R.id.ivIconTab)
        ivIcon.setImageResource(iconResId)

        return view
    }


    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Order of handling: close an open drawer; else clear an active filter by sending a null
        // query to every SearchablePage; else return to tab 0; else require a second press within
        // 3.5 seconds to exit.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            if (pagerAdapter != null && pagerAdapter!!.isFiltered) {

                for (fragment in pagerAdapter!!.mFragmentList) {
                    if (fragment is SearchablePage) {
                        (fragment as SearchablePage).searchItem(null)
                    }
                }
                pagerAdapter!!.isFiltered = false
            } else if (viewPager != null && pagerAdapter != null && viewPager!!.currentItem != 0) {
                this@NavigationActivity.setCurrentPage(0)
            } else {
                if (exitCount > 0) {
                    super.onBackPressed()
                } else {
                    D.showToastShort(this, "Press again to exit.")
                    exitCount++
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            this@NavigationActivity.exitCount = 0
                        }
                    }, 3500)
                }
            }
        }
    }


    fun setCurrentPage(pageNo: Int) {
        // Out-of-range pages are ignored; with four pages, setCurrentPage(4) or setCurrentPage(-1)
        // does nothing.
        if (pageNo > -1 && pageNo < pagerAdapter!!.count) {
            viewPager!!.currentItem = pageNo
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_nav_with_search, menu)

        val menuItem = menu.findItem(R.id.action_search)
        searchView = menuItem.actionView as SearchView

        // Integer.MAX_VALUE lets the expanded search view take the full toolbar width.
        searchView!!.maxWidth = Integer.MAX_VALUE

        // listening to search query text change
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Both submitting and every text change run doSearch, so results filter while typing
            // and each intermediate text is saved as a recent suggestion.
            override fun onQueryTextSubmit(query: String): Boolean {
                this@NavigationActivity.doSearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                this@NavigationActivity.doSearch(newText)
                return true
            }
        })

        // Returning false from onClose lets the SearchView run its default close behaviour.
        searchView!!.setOnCloseListener(OnSearchCloseListener)

        // Get the SearchView and set the searchable info
        val searchManager = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        if (searchManager != null) {
            // The searchable info for this component supplies the SearchView's configuration,
            // including the recent-query suggestions stored by doSearch.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(this.componentName))
        }


        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }


    override fun onStart() {
        super.onStart()

        // onStart runs each time the activity becomes visible, while unregistering happens only in
        // onDestroy; the check prevents a second register call, which EventBus rejects with an
        // exception.
        if ( !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            Lg.d(TAG, "Event Registered")
        } else {
            Lg.d(TAG, "Event not Registered")
        }

    }

    override fun onResume() {
        super.onResume()

        P.setIsNavigationActivityLive(this, true)

        // Restores the floating buttons for the currently selected tab.
        this@NavigationActivity.configFabs()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView = navigationView.getHeaderView(0)

        // Redraws the drawer header so that profile changes made in other screens are shown.
        setDrawerProfileInfo(headerView)

        Lg.d(TAG, "onResume")
        // Even with status OK, registration is retried when LinphoneService reports it is not
        // ready; every offline status retries unconditionally.
        when (S.sipStatus) {
            SipStatus.OK -> {
                Lg.d(TAG, "onResume REG_STATUS: OK")
                if (!LinphoneService.isReady()) {
                    SipHelper.sipRegistration(context)
                }
            }

            SipStatus.FAILED, SipStatus.PROGRESSING, SipStatus.NONE, SipStatus.CLEARED ->
                //Here sipStatus Found offline so trying to login Sip account again for active Sip
                SipHelper.sipRegistration(context)

            else -> {
            }
        }

        checkNidVerificationStatus(false)

        if (intent.hasExtra("openCallHistoryFromNoti")) {
            val openCallHistoryFromNoti = intent.getBooleanExtra("openCallHistoryFromNoti", false)
            if (openCallHistoryFromNoti && viewPager != null) {
                // The extra is removed once used, so later resumes keep the selected tab.
                viewPager!!.currentItem = 1
            }
            intent.removeExtra("openCallHistoryFromNoti")
        }

    }

    override fun onPause() {
        super.onPause()

        P.setIsNavigationActivityLive(this, false)
    }

    /**
     * The Linphone service is stopped here unless the background SIP preference is on, so calls
     * can keep working after the screen closes only when that preference is set.
     */
    override fun onDestroy() {
        super.onDestroy()

        P.setIsNavigationActivityLive(this, false)

        EventBus.getDefault().unregister(this)

        navigationViewModel.setIsNavigationActivityRunning(false)

        if (!P.getBackgroundSipEnabledPref(context)) {
            DuLinphone.stopService(context)
        }

    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Search intents delivered to the running activity go straight to handleSearchIntent.
        if (Intent.ACTION_SEARCH == intent.action) {
            handleSearchIntent(intent)
        }
    }

    private fun handleBackgroundSipEnableEvent(enabled: Boolean) {
    }

    private fun handleNetConnectionUpdatedEvent(enabled: Boolean) {
        // The enabled flag is not read; any connection change triggers a new SIP registration.
        SipHelper.sipRegistration(context)
    }


    private fun handleSearchIntent(intent: Intent) {
        // A missing query extra becomes an empty string, which every page then receives as its
        // search text.
        val query = intent.getStringExtra(SearchManager.QUERY) ?: ""

        if (pagerAdapter == null) {    // retry until the view pager is set up
            // Retries every 150 ms on the main looper until setupViewPager has created the
            // adapter, because doSearch dereferences both the pager and the adapter.
            Handler(Looper.getMainLooper()).postDelayed({ this@NavigationActivity.handleSearchIntent(intent) }, 150)
        } else {
            doSearch(query)
        }

    }

    private fun doSearch(query: String) {
        Lg.i(TAG, "Searching with query: $query")

        // updates the search query in SearchView
        if (searchView != null && query != searchView!!.query.toString()) {
            searchView!!.setQuery(query, false)
        }

        val pos = viewPager!!.currentItem
        // MODE is DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES. Two-line mode is required for
        // saving the page title as the second line. The authority must match the declared
        // suggestion provider.
        val searchSuggestions = SearchRecentSuggestions(
            this, OiiSearchSuggestionProvider.AUTHORITY,
            OiiSearchSuggestionProvider.MODE
        )
        val title = pagerAdapter!!.getPageTitle(pos)
        // The query is saved with the current page title as its second line; for example, "ali"
        // typed on the History tab is stored as ("ali", "History").
        searchSuggestions.saveRecentQuery(query, "" + title.toString())

        // The query is sent to every SearchablePage, not only the visible one. The filtered flag
        // ends false if the current position falls outside 0 to 3 or if any page is not a
        // SearchablePage.
        pagerAdapter!!.isFiltered = true
        for (fragment in pagerAdapter!!.mFragmentList) {

            if (pos > -1 && pos < 4 && fragment is SearchablePage) {
                (fragment as SearchablePage).searchItem(query)
            } else {
                pagerAdapter!!.isFiltered = false
            }
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is closed before acting, so returning from a started screen shows the main
        // content.
        drawer.closeDrawer(GravityCompat.START)

        when (item.itemId) {

            // The balance entry goes through the NID check with true, which opens the balance
            // screen only for "verified" or "pending" statuses.
            R.id.nav_my_balance ->
                checkNidVerificationStatus(true)

            R.id.nav_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            R.id.nav_signout -> this@NavigationActivity.signOut(context)

            R.id.nav_about -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
            }

            R.id.nav_faq -> {
                val faq = Intent(this, FaqActivity::class.java)
                startActivity(faq)
            }

            R.id.nav_privacy_policy -> {
                val privacyPolicy = Intent(this, PrivacyPolicyActivity::class.java)
                startActivity(privacyPolicy)
            }

            R.id.nav_invite_friend -> U.shareApp(this)
        }

        // Returning true marks the item as handled for every id, including ids not listed above.
        return true
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_navigation
    }


    /**get blocked list of currently logged in oii
     */
    private fun getBlockedUsernameList(myOii: String) {
        ThreadApis.getBlockDetailsList(this, myOii, "", 5, object : GenericCallbacks {
            override fun onSuccess(vararg value: Any?) {
                // value[0] must be a JSONArray of username strings. Each one becomes a
                // BlockedUsername, and the whole list goes to updateBlockUsernameList, so an empty
                // array passes an empty list.
                val data = value[0] as JSONArray
                val blockedUsernames = ArrayList<BlockedUsername>()

                for (i in 0 until data.length()) {
                    val username = data.getString(i)
                    blockedUsernames.add(BlockedUsername(username))
                    Lg.d(TAG, "BLOCK USER: $username")
                }

                val databaseManager = DatabaseManager(context)
                databaseManager.updateBlockUsernameList(blockedUsernames)
                Lg.d(TAG, "blockedList: $data")
            }

            override fun onError(message: String?) {
                Lg.d(TAG, "blockList Error: $message")
            }
        })
    }

    /**
     * Builds the sync account from the ACCOUNT and ACCOUNT_TYPE constants.
     */
    private fun createSyncAccount(): Account {
        // Create the account type and default account
        val newAccount = Account(
            ACCOUNT, ACCOUNT_TYPE
        )
        // Get an instance of the Android account manager
        val accountManager = getSystemService(ACCOUNT_SERVICE) as AccountManager

        // Add the account and account type, no password or user data
        accountManager.addAccountExplicitly(newAccount, null, null)

        return newAccount
    }

    private fun contactSyncOnDemand() {

        val isFirstTime = P.getIsContactSyncWithServerAtleastOnce(this)
        Lg.d("$TAG-", "isFirstTime: $isFirstTime")
        // When the value read is "yes", ContactSyncApis fetches straight away. Otherwise the live
        // sync flag is raised so the UI shows a contact read in progress.
        if ("yes" == isFirstTime) {
            ContactSyncApis.getInstance(this).get(true, null)
        } else {
            showContactReadProgressBar()
        }

        mAccount = createSyncAccount()
        val settingsBundle = Bundle()
        // SYNC_EXTRAS_MANUAL makes the request ignore sync settings and backoff, and
        // SYNC_EXTRAS_EXPEDITED moves it to the front of the sync queue.
        settingsBundle.putBoolean(
            ContentResolver.SYNC_EXTRAS_MANUAL, true
        )
        settingsBundle.putBoolean(
            ContentResolver.SYNC_EXTRAS_EXPEDITED, true
        )

        // Turns on automatic contacts syncing for the account, so later contact changes can also
        // be synced without this method.
        ContentResolver.setSyncAutomatically(
            mAccount, ContactsContract.AUTHORITY, true
        )


        // Requests one immediate contacts-authority sync for the account, in addition to the
        // ContactSyncApis fetch above.
        ContentResolver.requestSync(mAccount, ContactsContract.AUTHORITY, settingsBundle)
    }


    /**
     * Holds the page fragments, titles and icons in three parallel lists filled by addFrag in the
     * same order. getItem returns the stored fragment instances, and isFiltered records for
     * onBackPressed whether a search filter is active.
     */
    private inner class ViewPagerAdapter internal constructor(manager: FragmentManager) :
        FragmentStatePagerAdapter(manager) {
        internal var isFiltered: Boolean = false
        val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()
        private val tabIconList = ArrayList<Int>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        internal fun addFrag(fragment: Fragment, title: String, iconId: Int) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
            tabIconList.add(iconId)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        internal fun getTabIconId(position: Int): Int {
            // The modulo wraps the index, so a position past the icon list reuses icons from the
            // start instead of throwing.
            return tabIconList[position % tabIconList.size]
        }
    }

    companion object {
         val TAG = NavigationActivity::class.java.simpleName
        //    a unique number for the permissions request
        private const val PERMISSION_ID = 168
        /**
         * The request code that onRequestPermissionsResult matches to handle the combined
         * contacts, phone-state and location request.
         */
        private const val PERM_REQ_CODE_CONTACTS_PHONE_STATE_LOCATION = 167
        private const val TAG_CONTACT = "NavigationActivity_Contact"
        private val OnSearchCloseListener = object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                return false
            }
        }

        const val AUTHORITY = "datasync.provider"
        // An account type, in the form of a domain name
        const val ACCOUNT_TYPE = "net.brivonor.dial"
        // The account name
        const val ACCOUNT = "Dial"
    }


}
