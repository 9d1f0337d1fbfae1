/*
 * Dial screen that hosts a bottom-sheet dialpad over a contact list, starts SIP registration when
 * needed, and hands an outgoing call off to SipRtcActivity. On create it sets up the phone-number
 * field and loads the contact fragment into the frame. It then posts a task that expands the sheet
 * and shows the soft keyboard. Key presses from MyKeyBoard arrive through inputKeyListener, which
 * sends DTMF, may play a local tone, and filters the contact list by the field's current text. The
 * call button checks the number and the SIP status, then the GSM call state, before starting the
 * call screen and finishing.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.util.Pair
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.helpers.SipHelper
import com.jalrilin.ducommcore.interfaces.SearchablePage
import com.jalrilin.ducommcore.sip.DuLinphone
import com.jalrilin.ducommcore.sip.S
import com.jalrilin.ducommcore.sip.SipStatus
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import net.brivonor.dial.R
import net.brivonor.dial.customkeyboard.MyKeyBoard
import net.brivonor.dial.fragment.ContactStickyFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DialActivity : BaseActivity() {

    /**
     * Nullable, but assigned in onCreate before any listener that dereferences it with !! can
     * fire.
     */
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Built once in onCreate and used both to format the incoming number and to validate a number
     * before dialing.
     */
    private lateinit var phoneUtils: PhoneNumberUtil
    /**
     * Set by loadFragment; doSearch casts it to SearchablePage, so the fragment type must
     * implement that interface.
     */
    private var contactFragment: ContactStickyFragment? = null
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, which is
     * the main thread here.
     */
    private val handler = Handler()
    /**
     * Created in onCreate and released in onDestroy; toneGenerator relies on it being live.
     */
    private lateinit var mToneGenerator: ToneGenerator
    /**
     * Assigned in onCreate before the keyboard and dial listeners that read it are attached.
     */
    lateinit var phoneNoEditText: EditText

    override fun getLayoutResId(): Int {
        return R.layout.activity_dial
    }

    override fun getEntryAnimId(): Int {
        return R.anim.no_anim
    }

    override fun getExitAnimId(): Int {
        return R.anim.no_anim
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so the flag reads true for the whole lifetime of the screen; onDestroy clears
        // it.
        isDialActivityLive = true
        val context: Context = this

        phoneUtils = PhoneNumberUtil.createInstance(context)

        /* Bottom sheet,view... */
        val bottomSheet = findViewById<LinearLayout>(R.id.bottom_sheet)
        sheetBehavior = BottomSheetBehavior.from(bottomSheet)

        // Starts with the IME hidden; the posted task below shows it explicitly once the sheet has
        // expanded.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // sip init...
        when (S.sipStatus) {
            // Registration is triggered only for these four states; any other status, such as OK,
            // is left as it is.
            SipStatus.NONE, SipStatus.FAILED, SipStatus.PROGRESSING, SipStatus.CLEARED -> {
                SipHelper.sipRegistration(context)
            }
            else -> {

            }
        }

        // tone gene..
        mToneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)

        phoneNoEditText = findViewById(R.id.tvPhoneDial)
        // The "username" extra prefills the field in local format; the !! relies on U.isEmpty
        // having rejected a null value.
        val phoneNo = intent.getStringExtra("username")
        if (!U.isEmpty(phoneNo))
            phoneNoEditText.text = Editable.Factory.getInstance().newEditable(U.parseToLocalNumber(phoneUtils, phoneNo!!))
        phoneNoEditText.setRawInputType(Configuration.KEYBOARD_12KEY)
        // Loading the contact list here sets contactFragment before any key press can reach
        // doSearch.
        loadFragment()

        // This watcher only logs; list filtering is driven by key presses through dialPadInput,
        // not by text changes.
        phoneNoEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editText: Editable?) {
                Lg.d(TAG, "AfterTextChanged: $editText")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Lg.d(TAG, "beforeTextChanged: $s start: $start count: $count after: $after")
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Lg.d(TAG, "onTextChanged: $s start: $start count: $count before: $before")
            }

        })


        // Sheet state drives the soft keyboard: expanded shows it and collapsed hides it.
        // onHideKeyboard closes the loop by collapsing the sheet when the keyboard goes away.
        sheetBehavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {

                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        expandKeyboard(phoneNoEditText)
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        hideKeyboard()
                    }
                    else -> {

                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        // Posting defers the expansion until after onCreate returns. The state callback above also
        // calls expandKeyboard on STATE_EXPANDED, so the keyboard may be requested twice.
        handler.post(object : Runnable {
            override fun run() {
                runOnUiThread(Runnable {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                    phoneNoEditText.requestFocus()
                    expandKeyboard(phoneNoEditText)
                })
            }
        })

        // The floating button reopens the sheet; the sheet callback then shows the keyboard.
        val dialButton = findViewById<FloatingActionButton>(R.id.fabDialPad)
        dialButton.setOnClickListener(View.OnClickListener {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            phoneNoEditText.requestFocus()
        })


        sendDTMFSenderStatusIcon(P.getDtmfEnabledStatus(context))

        controlButtonListener()

        attachKeyboardListeners()

    }


    /**
     * Stops at the first failed check, each with its own toast. An empty field gives "Please enter
     * number". A number rejected by parseValidShortDigitNumber gives "Please enter valid number".
     * Any SIP status other than OK gives "Can't established". Otherwise the call proceeds through
     * the permission and GSM checks.
     */
    private fun dialNumber() {
        val phoneNumber = phoneNoEditText.text.toString()
        if (!U.isEmpty(phoneNumber)) {
            if (!SipHelper.parseValidShortDigitNumber(phoneUtils, phoneNumber)) {
                D.showToastShort(this, "Please enter valid number")
                return
            }

            when (S.sipStatus) {
                SipStatus.OK -> {
                    sipOutGoingRequest(phoneNumber)
                }

                else -> {
                    D.showToastShort(this, "Can't established")

                }
            }
        } else
            D.showToastShort(this, "Please enter number")
    }

    /*
    contact lists...
     */
    private fun loadFragment() {
        // replace clears whatever fragment frameLayout holds, so a recreated activity swaps in the
        // new list rather than adding a second one.
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        contactFragment = ContactStickyFragment.newInstance("DialActivity")
        contactFragment?.let { ft.replace(R.id.frameLayout, it) }
        contactFragment?.let { ft.show(it) }
        // commit is asynchronous: the fragment attaches later, but the contactFragment reference
        // is set right away.
        ft.commit()
    }

    /* Events... */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: SipEvent) {
        Lg.d(TAG, " Event Got: ${event.type}")
        when (event.type) {
            // Only CLOSE_DIAL_ACTIVITY acts; every other event type is logged and ignored.
            C.SipEventType.CLOSE_DIAL_ACTIVITY -> {
                finish()
            }
            else -> {
            }
        }
    }

    /*
    play system tone or feed tone
     */
    private fun toneGenerator(inputChar: Char) {
        // stopTone comes first so rapid presses cut off the previous 250 ms tone instead of
        // overlapping it. Any character other than digits, '*' and '#' plays the 0 tone.
        // Exceptions are logged rather than thrown.
        try {
            mToneGenerator.stopTone()
            when (inputChar) {
                '*' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 250)
                '#' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 250)
                '1' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 250)
                '2' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 250)
                '3' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 250)
                '4' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 250)
                '5' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 250)
                '6' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 250)
                '7' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 250)
                '8' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 250)
                '9' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 250)
                '0' -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 250)
                else -> mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 250)
            }
        } catch (e: Exception) {
            Lg.e(TAG, "Error In Tone Generator")
        }
    }

    /*
    send dtmf to the opponence...
     */
    private fun sendDTMF(inputChar: Char) {
        // DTMF goes to the SIP core only when the status is OK and the core getter returns
        // non-null. The local tone depends only on the stored preference, so it plays even with no
        // call.
        when (S.sipStatus) {
            SipStatus.OK -> DuLinphone.getLcIfManagerNotDestroyedOrNull()?.sendDtmf(inputChar)
            else -> {
            }
        }

        if (P.getDtmfEnabledStatus(this))
            toneGenerator(inputChar)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // no_anim for both directions suppresses the transition animation on the way out.
        overridePendingTransition(getEntryAnimId(), getExitAnimId())
        finish()
    }

    override fun onStart() {
        super.onStart()

        // The isRegistered guard matters because unregistering happens only in onDestroy. onStart
        // runs again after every onStop, and EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            Lg.d(TAG, "Event Registered")
        } else
            Lg.d(TAG, "Event not Registered")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Registration lasts from the first onStart to here, so events still arrive while the
        // screen is stopped in the background.
        EventBus.getDefault().unregister(this)

        mToneGenerator.release()

        isDialActivityLive = false
    }


    /*
    dialpad and backspace list...
     */
    private val inputKeyListener = object : GenericCallbacks {
        // args[0] must be a String; empty args or a non-String value throws here.
        override fun onSuccess(vararg args: Any?) {
            val data = args[0]
            val key = data as String
            Lg.d(TAG, "Key Pressed: $key")
            dialPadInput(key)
        }

        override fun onError(error: String?) {
        }
    }

    /**
     * Only the first character of key is used. For example, key "5" sends '5' as DTMF, plays its
     * tone if enabled, then searches with the field text. Key "-" skips DTMF and only re-runs the
     * search.
     */
    private fun dialPadInput(key: String) {
        if (key != "-")
            sendDTMF(key[0])

        doSearch()
    }

    /**
     * Searches with whatever text the field holds at the time of the call. The cast throws if
     * contactFragment is null or is not a SearchablePage.
     */
    private fun doSearch() {
        val editTextPhoneNo = phoneNoEditText.text.toString()
        (contactFragment as SearchablePage).searchItem(editTextPhoneNo)
    }

    private fun controlButtonListener() {

        /*
        close dialpad
         */
        val closeDialpad = findViewById<ImageView>(R.id.ivCloseDialPad)
        closeDialpad.setOnClickListener(View.OnClickListener {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        })
        // The keyboard writes into the field through an InputConnection taken from it with a fresh
        // EditorInfo, and reports each key to inputKeyListener.
        findViewById<MyKeyBoard>(R.id.keyboardDial).setInputConnection(phoneNoEditText.onCreateInputConnection(EditorInfo()), inputKeyListener)
        findViewById<View>(R.id.fabCallDial).setOnClickListener { dialNumber() }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it. The request takes effect only for a
     * focused field, which is why callers call requestFocus first.
     */
    fun expandKeyboard(editTextView: EditText) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        var view: View? = currentFocus

        if (view == null) {
            view = View(this)
        }
        imm.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = currentFocus
        //If no view is focused, create a new one just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onShowKeyboard(keyboardHeight: Int) {

    }

    /**
     * Whenever the soft keyboard hides, the sheet collapses, and the sheet callback then calls
     * hideKeyboard.
     */
    override fun onHideKeyboard() {
        Lg.d(TAG, "onHideKeyBoard")
        sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Repeats the same three steps as the task posted in onCreate: expand the sheet, focus the
     * field, show the keyboard.
     */
    private val runnableTimeOutTimer = object : Runnable {
        override fun run() {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            phoneNoEditText.requestFocus()
            expandKeyboard(phoneNoEditText)
        }
    }


    /**
     * Clears the field and refreshes the search only when it holds text. It returns true in both
     * cases so the long click counts as consumed.
     */
    private fun backSpaceLongClick(): Boolean {
        val editTextPhoneNo = phoneNoEditText.text.toString()
        if (U.notEmpty(editTextPhoneNo)) {
            phoneNoEditText.text = Editable.Factory.getInstance().newEditable("")
            doSearch()
        }
        return true
    }

    /*
    outgoing call manager...
     */
    private fun sipOutGoingRequest(phone: String) {
        checkMicrophonePermission(phone, "outGoingCall")
    }

    /**
     * Only the "outGoingCall" status leads on to sipOutGoingInit; any other string is logged as
     * unknown.
     */
    private fun checkMicrophonePermission(phone: String, callStatus: String) {
        val microPhone = java.util.ArrayList<Pair<String, String>>()
        microPhone.add(Pair.create(Manifest.permission.RECORD_AUDIO, "audio-recorder to send your voice"))

        when (callStatus) {
            "outGoingCall" -> sipOutGoingInit(phone)
            else -> {
                Lg.e(TAG, "Call Status Unknown")
            }
        }
    }

        /**
         * When request code 101 is granted, it dials the field's current text, not a number
         * captured when the request was made.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            when (requestCode) {
                101 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sipOutGoingInit(phoneNoEditText.text.toString())
                }
            }
        }

        private fun sipOutGoingInit(phone: String) {
            val context: Context = this
            // Any stored GSM state other than "gsmIdle" shows a dialog instead of calling. Its
            // positive action only resets the state to "gsmIdle", so the user presses call again
            // to proceed.
            if (P.getGsmCallState(context) != "gsmIdle") {
                val title = getString(R.string.ongoing_gsm_call_dialog_title_str)
                val msg = getString(R.string.ongoing_gsm_call_dialog_msg_str)
                val cmTitle = getString(R.string.ongoing_gsm_call_dialog_positive_btn_str)
                D.showDialog(context, title, msg, null, cmTitle, "Cancel", object : D.DialogActor {
                    override fun onAction(dialog: Dialog) {
                        P.setGsmCallState(this@DialActivity, "gsmIdle")
                    }
                })
            } else {
                // The call screen receives "sipInOrOut" = "outgoing" and the number under
                // "username". finish removes the dial screen from the back stack.
                val intent = Intent(context, SipRtcActivity::class.java)
                intent.putExtra("sipInOrOut", "outgoing")
                intent.putExtra("username", phone)
                startActivity(intent)
                finish()
            }
        }


        private fun sendDTMFSenderStatusIcon(isDtmfEnabled: Boolean) {
        }


        companion object {
            /**
             * The simple class name, "DialActivity", used as the log tag throughout.
             */
            val TAG: String = DialActivity::class.java.simpleName
            /**
             * Process-wide flag that is true from onCreate until onDestroy.
             */
            var isDialActivityLive = false
        }
    }
