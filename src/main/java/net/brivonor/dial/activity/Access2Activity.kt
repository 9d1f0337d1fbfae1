/*
 * Runs the sign-in screen: a swipeable guide pager on top, then a phone-number field that is
 * checked with libphonenumber as the user types. The number is sent to the server in E.164 form
 * without its plus sign, and the screen then switches to six one-digit boxes whose code goes back
 * in a second request. One done button drives both stages: it calls verify() or enter() depending
 * on whether the verification holder is visible, while gotoPhoneVerify() and gotoPhoneEntry()
 * animate between the stages. A successful verification stores the Set-Cookie header and hands off
 * through enterIntoApp(). Account Kit phone login and a Google sign-in button offer other routes,
 * and Account Kit results come back through onActivityResult().
 */
package net.brivonor.dial.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.SmsMessage
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.apis.AuthApis
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.Country
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitCallback
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rd.PageIndicatorView

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import java.util.Locale
import java.util.StringTokenizer

import net.brivonor.dial.App
import net.brivonor.dial.R
import net.brivonor.dial.adapter.CountryRvAdapter
import net.brivonor.dial.utils.Utils

import org.json.JSONObject

class Access2Activity : BaseActivity() {

    /**
     * Set to this activity in onCreate before any listener can fire, because the animation loaders
     * and request calls below all read it.
     */
    private lateinit var context: Context
    /**
     * Built once in onCreate and reused by every validity check and by the E.164 formatting in
     * enter(), reqResendCode() and verify().
     */
    private lateinit var phoneUtil: PhoneNumberUtil
    /**
     * Assigned in setGoogleSignIn(), which onCreate calls; the button's click listener reads it,
     * so it must be set before any click.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private val TAG = "Access2Activity"
    /**
     * Request code that onActivityResult matches to read a phone-number hint credential and copy
     * its national number into the phone field.
     */
    private val REQ_PHONE_HINT = 193
    private val REQ_CODE_SMS_RECEIVE = 197
    /**
     * Kept nullable-safe: verify() reaches it only through ?. calls, so a null instance skips
     * saving the cookie but still continues.
     */
    private val cookieManager = SessionCookieManager.instance
    /**
     * A single receiver instance, so registerSmsReceiver() and unregisterSmsReceiver() add and
     * remove the same object.
     */
    private val incomingSmsReceiver = IncomingSms()
    /**
     * Set in the finally blocks of registerSmsReceiver() and unregisterSmsReceiver(), so it
     * records the last attempt whether or not the system call threw.
     */
    private var isSmsReceiverReg = false
    /**
     * Gates the resend-timer tap: waitForSms() clears it while seconds remain and sets it at zero,
     * and gotoPhoneEntry() clears it again.
     */
    private var isResendEnabled = false
    /**
     * Index into Country.allCountryList for the selected country; -1 until onCreate sets it, and
     * the phone TextWatcher indexes the list with it, so it must be valid before any text change.
     */
    private var countryPos = -1
    /**
     * Supplies one guide fragment per entry of GUIDE_ITEMS; the page indicator in onCreate takes
     * its count from getCount(), so both stay in step.
     */
    private val guidePagerAdapter = object :
        androidx.fragment.app.FragmentStatePagerAdapter(supportFragmentManager) {
        override fun getItem(pos: Int): androidx.fragment.app.Fragment {
            // The modulo keeps the index inside GUIDE_ITEMS even if the pager asks for a larger
            // position; with 3 items, position 4 maps to item 1, and positions 0 to 2 map to
            // themselves.
            val itemPos = pos % count
            return GuideFrag.newInstance(GUIDE_ITEMS[itemPos])
        }

        override fun getCount(): Int {
            return GUIDE_ITEMS.size
        }
    }

    companion object {
        /**
         * Pairs a drawable resource id with the caption shown on one guide page.
         */
        data class GuideItem(val logoId: Int, val tagLine: String)

        /**
         * One page of the guide pager, showing a logo and a tag line read back from its arguments
         * bundle.
         */
        class GuideFrag : androidx.fragment.app.Fragment() {

            override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
            ): View? {
                return inflater.inflate(R.layout.frag_guide, container, false)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                // Arguments can be absent if the fragment was built without newInstance(), so both
                // the logo and the tag line fall back to the defaults below.
                var args = arguments
                var logoId = DEF_LOGO_ID
                if (args != null) {
                    logoId = args.getInt(KEY_LOGO, DEF_LOGO_ID)
                }
                view.findViewById<ImageView>(R.id.ivLogoGuide).setImageResource(logoId)

                // A missing bundle or a missing key both give DEF_TAG_LINE: the first through ?:,
                // the second through the getString default.
                var tagLine = args?.getString(KEY_TAG_LINE, DEF_TAG_LINE) ?: DEF_TAG_LINE
                view.findViewById<TextView>(R.id.tvTagGuide).setText(tagLine)
            }

            companion object {
                /**
                 * These key strings must match the literals used in newInstance(), which writes
                 * the same text directly rather than through these constants.
                 */
                private const val KEY_LOGO = "guide_logo"
                private val DEF_LOGO_ID = R.drawable.guide_audio_call_logo
                private const val KEY_TAG_LINE = "guide_tag_line"
                /**
                 * Reuses the first guide entry's caption, so reordering GUIDE_ITEMS changes the
                 * fallback text as well.
                 */
                val DEF_TAG_LINE = GUIDE_ITEMS[0].tagLine

                /**
                 * Packs the item into the fragment's arguments instead of constructor fields, so
                 * the values are still in the bundle when the system re-creates the fragment.
                 */
                fun newInstance(guideItem: GuideItem): GuideFrag {
                    val frag = GuideFrag()
                    val bundle = Bundle()
                    bundle.apply {
                        putInt("guide_logo", guideItem.logoId)
                        putString("guide_tag_line", guideItem.tagLine)
                    }
                    frag.arguments = bundle

                    return frag
                }
            }
        }

        /**
         * Order sets the page order in the pager, and entry 0 also supplies the default tag line
         * for GuideFrag.
         */
        private val GUIDE_ITEMS = arrayOf<GuideItem>(
            GuideItem(
                R.drawable.guide_audio_call_logo,
                "Free Unlimited App to App Calls \n and Lowest calling rate to Any mobile number"
            ),
            GuideItem(
                R.drawable.guide_video_call_logo,
                "Unlimited Facetime Video \nCall Facility!"
            ),
            GuideItem(
                R.drawable.guide_group_call_logo,
                "Group Conference Call\nup to 10 people anytime!"
            )
        )
    }

    /**
     * Starts below any real height and minHeight starts above it, so the first measured value
     * replaces both; see trackKeyboardHeight().
     */
    private var maxHeight: Int = -1
    private var minHeight: Int = Int.MAX_VALUE

    /**
     * Looked up in onCreate; startProgressBar() reads it, while showProgressBar() and
     * hideProgressBar() look the same view up again by id.
     */
    lateinit var progressBar: ProgressBar

    override fun getLayoutResId(): Int {
        return R.layout.activity_access2
    }

    override fun getEntryAnimId(): Int {
        return R.anim.fade_in
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Resize mode shrinks the window when the soft keyboard opens, which is what lets
        // trackKeyboardHeight() see vHeightAccess change height.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        context = this

        // Must run before the phone TextWatcher is attached below, because that watcher indexes
        // allCountryList with countryPos and -1 would be out of range.
        countryPos = Country.getBDPos()
        phoneUtil = PhoneNumberUtil.createInstance(context)

        // Views are not laid out yet during onCreate, so vHeightAccess reports a height of 0 and
        // this call returns early; the later calls from the phone watcher do the measuring.
        trackKeyboardHeight()

        progressBar = findViewById(R.id.progressBar1)

        configHintSwitcher()

        val vpGuide = findViewById<ViewPager>(R.id.vpGuideAccess)
        vpGuide.adapter = guidePagerAdapter
        findViewById<PageIndicatorView>(R.id.pivGuide).count = guidePagerAdapter.count

        findViewById<View>(R.id.vCountrySelector).setOnClickListener {
            showCountryPickerDialog()
        }

        // On each edit, builds a number from the selected country's prefix and the typed digits,
        // then shows the done button only when libphonenumber accepts the pair.
        findViewById<EditText>(R.id.etPhoneAccess).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                val phoneNumber = Phonenumber.PhoneNumber()
                phoneNumber.setCountryCode(
                    U.parseInt(
                        Country.allCountryList[countryPos].phonePrefix as Any,
                        0
                    )
                )
                // The typed text is read as one long value with 0 as the second argument, and that
                // is then set as the national number.
                phoneNumber.setNationalNumber(U.parseLong(s?.toString() as Any, 0))
                Lg.d(TAG, "Validating: $phoneNumber")
                showDoneFab(phoneUtil.isValidNumber(phoneNumber))
                // Each keystroke is a chance to measure again while the keyboard is open, widening
                // the max/min range that gives the keyboard height.
                trackKeyboardHeight()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The same view shows the countdown; taps do nothing until waitForSms() reaches zero and
        // sets isResendEnabled.
        findViewById<TextView>(R.id.tvResendTimerAccess).setOnClickListener {
            if (isResendEnabled) {
                reqResendCode()
            }
        }

        // One button serves both stages: while the six-digit holder is visible it submits the
        // code, otherwise it submits the phone number.
        findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.llVerifyHolderAccess).visibility == View.VISIBLE) {
                verify()
            } else enter()
        }

        // Reverses gotoPhoneVerify(), returning to number entry with the field cleared.
        findViewById<FloatingActionButton>(R.id.fabBackPhoneEntryAccess).setOnClickListener {
            gotoPhoneEntry()
        }

        setGoogleSignIn()

        // Tapping the logo opens a dialog that replaces the server URL held in preferences and in
        // C.SERVER_URL.
        findViewById<ImageView>(R.id.ivLogoAccess).setOnClickListener {
            showServerUrlInputDialog()
        }

        findViewById<Button>(R.id.btnLoginWithPhoneNo).setOnClickListener {
            (it as Button).isEnabled = false
            phoneLogin()
        }

        findViewById<TextView>(R.id.tvTermsLogin).setOnClickListener {
            // Opens the policy screen with an explicit title and URL, while the privacy link below
            // opens it with no extras.
            startActivity(
                Intent(this, PrivacyPolicyActivity::class.java)
                    .putExtra("title", getString(R.string.title_terms))
                    .putExtra("_url", "https://docs.example/legal/terms.html")
            )
        }

        findViewById<TextView>(R.id.tvPrivacyLogin).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
    }

    /**
     * Three cases: a phone-hint credential, an Account Kit login result, or anything else, which
     * goes to super. The hint branch returns early, without calling super, when there is no
     * credential or it has no id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_PHONE_HINT) {
            var phoneHint: Credential? =
                data?.getParcelableExtra(Credential.EXTRA_KEY)
            val hintId = phoneHint?.id ?: return
            // "BD" is the default region, used only when the hint id has no leading plus and
            // country code; the parsed national number is then written without its country prefix.
            val phoneNumber = phoneUtil.parse(hintId, "BD")
            findViewById<EditText>(R.id.etPhoneAccess).setText(
                phoneNumber.nationalNumber.toString()
            )
        } else if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request

            val loginResult = data!!.getParcelableExtra<AccountKitLoginResult>(AccountKitLoginResult.RESULT_KEY)!!

            // Built on every path but only logged at the end, so no toast is shown to the user.
            val toastMessage: String
            if (loginResult.error != null) {
                toastMessage = loginResult.error!!.errorType.message
                findViewById<Button>(R.id.btnLoginWithPhoneNo).isEnabled = true
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled"
                findViewById<Button>(R.id.btnLoginWithPhoneNo).isEnabled = true
            } else {
                // With ResponseType.CODE, set in phoneLogin() and emailLogin(), the result
                // normally holds an authorization code rather than a token; the token branch only
                // logs and makes no server call.
                if (loginResult.accessToken != null) {
                    toastMessage = "Success:" + loginResult.accessToken!!.accountId

                    Lg.d(TAG, "Access Token received")
                    Lg.d(TAG, "Authorization code received")

                } else {
                    // Takes the first 10 characters of the code, so a code shorter than 10 would
                    // throw from substring.
                    toastMessage = String.format(
                        "Success:%s...",
                        loginResult.authorizationCode!!.substring(0, 10)
                    )

                    Lg.d(TAG, "Access Token: null")
                    Lg.d(TAG, "Authorization code received")

                    // Send the authorization code to log-in the user
                    showProgressBar()
                    // Trades the authorization code for a server session. The callback expects
                    // args[0] to be a JSONObject with a "data" object holding loggedIn and
                    // username; a missing key makes getJSONObject or getBoolean throw.
                    AuthApis.enter(this, loginResult.authorizationCode.toString(), object: GenericCallbacks {
                        override fun onSuccess(vararg args: Any?) {
                            val jsonObject = args[0] as JSONObject
                            Lg.d(TAG, "Enter response: $jsonObject")

                            val user_data = jsonObject.getJSONObject("data")

                            val loggedIn = user_data.getBoolean("loggedIn")
                            // The value is read and dropped, so a response without "firstLogin"
                            // still throws here even though nothing uses it.
                            user_data.getBoolean("firstLogin")
                            val ducommId = user_data.getString("username")

                            // Only a true loggedIn leaves the screen; false puts back the login
                            // button so the user can try again.
                            if (loggedIn) {
                                enterIntoApp(ducommId)
                            } else {
                                hideProgressBar()
                                findViewById<Button>(R.id.btnLoginWithPhoneNo).isEnabled = true
                            }
                        }

                        // Any server error just restores the button and spinner, so the user can
                        // start the Account Kit flow again.
                        override fun onError(error: String?) {
                            Lg.d(TAG, "Error ${error}")
                            hideProgressBar()
                            findViewById<Button>(R.id.btnLoginWithPhoneNo).isEnabled = true
                        }

                    })
                }
            }

            Lg.d(TAG, "result Code: $toastMessage")
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Records the tallest and shortest heights seen for vHeightAccess and saves their difference
     * as the keyboard height. For example, measuring 1800 first stores 0, and a later 1100 with
     * the keyboard open gives 1800 - 1100 = 700, which is passed to P.setKeyboardHeight.
     */
    private fun trackKeyboardHeight() {
        val vHeightAccess = findViewById<View>(R.id.vHeightAccess)
        val curH = vHeightAccess.height
        // Heights below 1 mean the view has not been laid out, and skipping them keeps a 0 from
        // becoming minHeight.
        if (curH < 1) return
        if (curH > maxHeight) {
            maxHeight = curH
        }

        if (curH < minHeight) {
            minHeight = curH
        }

        val height = maxHeight - minHeight
        Lg.d(TAG, "Probable Keyboard height = $height")
        // A single reading makes max and min equal, giving 0, so nothing is saved until two
        // different heights have been seen.
        if (height > 0) P.setKeyboardHeight(this, height)
    }

    /**
     * Wrapped in runOnUiThread so it can be called from the AuthApis callback; the spinner takes
     * the login button's place.
     */
    private fun showProgressBar() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnLoginWithPhoneNo).visibility = View.GONE
        }
    }

    private fun hideProgressBar() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
            findViewById<Button>(R.id.btnLoginWithPhoneNo).visibility = View.VISIBLE
        }
    }

    /**
     * Runs the return to number entry. If the verification holder is showing, it first slides it
     * and the resend timer out and hides the back button, then fades the number row back in,
     * brings back the social buttons and clears resend state. Visibility changes are made in
     * onAnimationEnd so each view stays drawn until its animation finishes.
     */
    private fun gotoPhoneEntry() {

        if (findViewById<LinearLayout>(R.id.llVerifyHolderAccess)?.visibility == View.VISIBLE) {
            var animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    findViewById<LinearLayout>(R.id.llVerifyHolderAccess).visibility = View.GONE
                    findViewById<TextView>(R.id.tvResendTimerAccess).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabBackPhoneEntryAccess)?.hide()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })

            findViewById<LinearLayout>(R.id.llVerifyHolderAccess)?.startAnimation(
                animation
            )
            // The same Animation object is started on several views, so they move in step, and its
            // listener's end callback hides both views together.
            findViewById<TextView>(R.id.tvResendTimerAccess).startAnimation(animation)
            animation = AnimationUtils.loadAnimation(context, R.anim.fab_out)

            findViewById<FloatingActionButton>(R.id.fabBackPhoneEntryAccess)?.startAnimation(
                animation
            )
        }

        var animation = AnimationUtils.loadAnimation(context, R.anim.anim_alpha)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<View>(R.id.vCountrySelector).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivCountryFlagAccess).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCountryCodeAccess).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.flPhoneAccess).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })

        findViewById<View>(R.id.vCountrySelector).startAnimation(animation)
        findViewById<ImageView>(R.id.ivCountryFlagAccess).startAnimation(animation)
        findViewById<TextView>(R.id.tvCountryCodeAccess).startAnimation(animation)
        findViewById<FrameLayout>(R.id.flPhoneAccess).startAnimation(animation)
        // Clearing the field fires the phone TextWatcher, which validates an empty entry;
        // showDoneFab(false) then hides the button in any case.
        findViewById<EditText>(R.id.etPhoneAccess).setText("")

        showDoneFab(false)

        // Show the social sign-in buttons again
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_up)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<LinearLayout>(R.id.llSocialButtons).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFakeSocialButtons).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvOrAccess).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        findViewById<LinearLayout>(R.id.llSocialButtons).startAnimation(animation)
        findViewById<LinearLayout>(R.id.llFakeSocialButtons).startAnimation(animation)
        findViewById<TextView>(R.id.tvOrAccess).startAnimation(animation)

        // Stops an old countdown's zero state from allowing a resend tap once the user is back on
        // number entry.
        isResendEnabled = false
    }

    /**
     * The factory must be set before setCurrentText, since the switcher builds its two child
     * TextViews from it and the text is placed in one of them.
     */
    private fun configHintSwitcher() {
        findViewById<TextSwitcher>(R.id.tswHintAccess).setFactory(object : ViewSwitcher.ViewFactory {
            override fun makeView(): View {
                // Each view is one line, ellipsized at the end, so a long hint cannot push the
                // layout down.
                val textView = TextView(this@Access2Activity)
                textView.textSize = 14f
                textView.ellipsize = TextUtils.TruncateAt.END
                textView.maxLines = 1
                textView.setTextColor(ContextCompat.getColor(this@Access2Activity, R.color.black_54_percent))

                return textView
            }
        })
        findViewById<TextSwitcher>(R.id.tswHintAccess).setCurrentText(getString(R.string.start_messaging))
        findViewById<TextSwitcher>(R.id.tswHintAccess).setOutAnimation(this, R.anim.collapse_up)
        findViewById<TextSwitcher>(R.id.tswHintAccess).setInAnimation(this, R.anim.collapse_down)
    }

    /**
     * Sends the typed number to the ENTER API when libphonenumber accepts it, and returns without
     * feedback when it does not. On status 200 with data.smsSent true it shows a notice and moves
     * to the verification stage; any other outcome shows a toast and a red notice that stays for 7
     * seconds.
     */
    private fun enter() {
        val number = Phonenumber.PhoneNumber()
        number.setCountryCode(U.parseInt(findViewById<TextView>(R.id.tvCountryCodeAccess).text, 0))
        number.setNationalNumber(U.parseLong(findViewById<EditText>(R.id.etPhoneAccess).text.toString(), 0))

        if (!phoneUtil.isValidNumber(number)) {
            val etPhoneAccess = findViewById<EditText>(R.id.etPhoneAccess)
            return
        }

        // E.164 output begins with '+', which is removed before sending; for example, country 44
        // and national 7911123456 give "+447911123456", which is sent as "447911123456".
        var phoneNo = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        if (phoneNo.startsWith('+')) {
            phoneNo = phoneNo.substring(1)
        }
        Lg.d(TAG, phoneNo)
        U.hideKeyboard(this)
        // The first lambda receives the status, JSON body and headers; the second receives a
        // loading flag, used to show the small spinner and lock the button and phone field while a
        // request runs.
        Rester.execute(context, Rester.API.ENTER, arrayOf(phoneNo),
            Rester.ResterPack(this, { status, json, headers ->
                findViewById<ProgressBar>(R.id.pbAccess).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).isEnabled = true
                findViewById<EditText>(R.id.etPhoneAccess).isEnabled = true

                if (status == 200) {
                    val data = U.getJSONObjectJ(json, "data")
                    if (U.getBooleanJ(data, "smsSent")) {
                        findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).isEnabled = true
                        notify("Verification SMS sent to $phoneNo", 1)
                        gotoPhoneVerify()
                        waitForSms(60)
                    } else {
                        D.showToastLong(
                            this,
                            "Please check your net-connection. status: $status"
                        )
                        notify(
                            "Failed to send verification SMS",
                            -1,
                            notifyDuration = 7000
                        )
                    }
                } else {
                    D.showToastLong(
                        this,
                        "Please check your net-connection. status: $status"
                    )
                    notify(
                        "Failed to send verification SMS",
                        -1,
                        notifyDuration = 7000
                    )
                }
            }, { isLoading ->
                findViewById<ProgressBar>(R.id.pbAccess)?.visibility =
                        if (isLoading) View.VISIBLE else View.GONE
                findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess)?.isEnabled =
                        !isLoading
                findViewById<EditText>(R.id.etPhoneAccess)?.isEnabled = !isLoading

            }))
    }

    /**
     * Skips the server and enters the app after the delay; a delay of 3 posts enterIntoApp after
     * 3000 ms on the current thread's looper.
     */
    private fun dummyVerify(phoneNo: String, delayInSeconds: Int) {
        Handler().postDelayed({ enterIntoApp(phoneNo) }, 1000L * delayInSeconds)
    }

    /**
     * Expands the notice bar with a colour chosen by type: -1 error, 0 warning, 1 article title
     * colour, 2 (the default) primary dark, any other value black. It collapses after
     * notifyDuration milliseconds.
     */
    private fun notify(msg: String, type: Int = 2, notifyDuration: Long = 3000) {
        findViewById<TextView>(R.id.tvNoticeAccess)?.text = msg
        findViewById<TextView>(R.id.tvNoticeAccess)?.setBackgroundResource(
            when (type) {
                -1 -> R.color.error_color
                0 -> R.color.warning_color
                1 -> R.color.article_title
                2 -> R.color.colorPrimaryDark
                else -> R.color.black
            }
        )

        U.expand(findViewById<TextView>(R.id.tvNoticeAccess))

        // Removing the pending collapse first lets a new notice restart the timer: a 3000 ms
        // notice at t=0 followed by a 7000 ms one at t=2000 collapses at t=9000, not at t=3000.
        findViewById<TextView>(R.id.tvNoticeAccess).removeCallbacks(collapseNotice)
        findViewById<TextView>(R.id.tvNoticeAccess).postDelayed(collapseNotice, notifyDuration)
    }

    /**
     * A property rather than a lambda written at each call, so removeCallbacks in notify() can
     * match the same Runnable instance.
     */
    private val collapseNotice = Runnable {
        U.collapse(findViewById<TextView>(R.id.tvNoticeAccess))
    }

    /**
     * Moves to code entry. It changes the hint text, fades out the country and phone row, slides
     * away the social buttons, slides in the six-digit holder and resend timer, and starts a 60
     * second countdown. It then attaches the auto-advance watchers to the digit boxes and focuses
     * the first box.
     */
    private fun gotoPhoneVerify() {
        findViewById<TextSwitcher>(R.id.tswHintAccess).setText(
            getString(R.string.verify_hint)
        )
        var animation = AnimationUtils.loadAnimation(context, R.anim.anim_alpha_out)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<View>(R.id.vCountrySelector).visibility = View.GONE
                findViewById<ImageView>(R.id.ivCountryFlagAccess).visibility = View.GONE
                findViewById<TextView>(R.id.tvCountryCodeAccess).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flPhoneAccess).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })

        findViewById<View>(R.id.vCountrySelector).startAnimation(animation)
        findViewById<ImageView>(R.id.ivCountryFlagAccess).startAnimation(animation)
        findViewById<TextView>(R.id.tvCountryCodeAccess).startAnimation(animation)
        findViewById<FrameLayout>(R.id.flPhoneAccess).startAnimation(animation)
        // The done button stays hidden until all six digit boxes hold numbers; the watchers below
        // show it again.
        showDoneFab(false)

        animation = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<LinearLayout>(R.id.llSocialButtons).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llFakeSocialButtons).visibility = View.GONE
                findViewById<TextView>(R.id.tvOrAccess).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        findViewById<LinearLayout>(R.id.llSocialButtons).startAnimation(animation)
        findViewById<LinearLayout>(R.id.llFakeSocialButtons).startAnimation(animation)
        findViewById<TextView>(R.id.tvOrAccess).startAnimation(animation)

        animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<LinearLayout>(R.id.llVerifyHolderAccess).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvResendTimerAccess).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.fabBackPhoneEntryAccess)?.show()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })

        findViewById<LinearLayout>(R.id.llVerifyHolderAccess)?.startAnimation(animation)
        findViewById<TextView>(R.id.tvResendTimerAccess)?.startAnimation(animation)
        animation = AnimationUtils.loadAnimation(context, R.anim.fab_in)

        findViewById<FloatingActionButton>(R.id.fabBackPhoneEntryAccess)?.startAnimation(
            animation
        )

        waitForSms(60)

        // Each watcher for boxes 1 to 5 moves focus to the next box once its own box holds a
        // number, then shows the done button only when all six boxes are numeric.
        findViewById<EditText>(R.id.etVerify1Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digitEntered = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString())
                if (digitEntered) {
                    findViewById<EditText>(R.id.etVerify2Access).requestFocus()
                }
                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.etVerify2Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digitEntered = U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString())
                if (digitEntered) {
                    findViewById<EditText>(R.id.etVerify3Access).requestFocus()
                }

                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.etVerify3Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digitEntered = U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString())
                if (digitEntered) {
                    findViewById<EditText>(R.id.etVerify4Access).requestFocus()
                }

                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.etVerify4Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digitEntered = U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString())
                if (digitEntered) {
                    findViewById<EditText>(R.id.etVerify5Access).requestFocus()
                }

                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.etVerify5Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digitEntered = U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString())
                if (digitEntered) {
                    findViewById<EditText>(R.id.etVerify6Access).requestFocus()
                }

                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // The last box has no next box to focus, so it only runs the all-six check.
        findViewById<EditText>(R.id.etVerify6Access).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                        U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

                showDoneFab(all)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<EditText>(R.id.etVerify1Access).requestFocus()

        // Checked once right away so that digits already in the boxes, for example after going
        // back and forth between stages, set the button state without waiting for an edit.
        val all = U.isNumber(findViewById<EditText>(R.id.etVerify1Access).text.toString()) &&
                U.isNumber(findViewById<EditText>(R.id.etVerify2Access).text.toString()) &&
                U.isNumber(findViewById<EditText>(R.id.etVerify3Access).text.toString()) &&
                U.isNumber(findViewById<EditText>(R.id.etVerify4Access).text.toString()) &&
                U.isNumber(findViewById<EditText>(R.id.etVerify5Access).text.toString()) &&
                U.isNumber(findViewById<EditText>(R.id.etVerify6Access).text.toString())

        showDoneFab(all)
    }

    // Counts down once a second until resending the code is allowed
    private fun waitForSms(seconds: Int) {

        if (seconds > 0) {
            isResendEnabled = false
            findViewById<TextView>(R.id.tvResendTimerAccess).text =
                String.format(getString(R.string.resend_code_after_seconds), seconds)
            findViewById<TextView>(R.id.tvResendTimerAccess).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black_54_percent
                )
            )
        } else {
            findViewById<TextView>(R.id.tvResendTimerAccess).text =
                getString(R.string.resend_code)
            val myColor = ContextCompat.getColor(this, R.color.colorPrimary)
            findViewById<TextView>(R.id.tvResendTimerAccess).setTextColor(myColor)
            Lg.d("Access2Activity", "Primary color: $myColor, cur. color: ${findViewById<TextView>(R.id.tvResendTimerAccess).currentTextColor}")
            isResendEnabled = true
        }
        // The callback is posted on the timer view, so it runs on the main thread together with
        // the other view updates here.
        findViewById<TextView>(R.id.tvResendTimerAccess).postDelayed({
            if (seconds > 0)
                waitForSms(seconds - 1)
        }, 1000)
    }

    /**
     * Plays the in or out animation on the done button, then calls show() or hide() when it ends
     * so its final visibility matches show.
     */
    private fun showDoneFab(show: Boolean) {
        var animation = AnimationUtils.loadAnimation(
            this,
            if (show) R.anim.fab_in else R.anim.fab_out
        )
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                if (show) findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).show()
                else findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).hide()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).startAnimation(animation)
    }

    /**
     * Opens a list of all countries. Picking one sets the phone field's maximum length, the code
     * label and the flag, stores the new countryPos, checks the current digits again under the new
     * prefix, and closes the dialog.
     */
    private fun showCountryPickerDialog() {
        var list = Country.allCountryList
        // Declared before the adapter so the adapter's callback can close the dialog; it is
        // assigned by show() below, which runs before the user can pick a row.
        var dia: MaterialDialog? = null
        val adapt = CountryRvAdapter(list, object : SimpleCallback<Any?> {
            override fun callback(arg: Any?) {
                // The adapter passes the tapped row's position, which indexes the same list shown
                // in the dialog.
                val pos = arg as Int
                val country = list[pos]
                Lg.e("Access2Activity", "Selected Country: ${country.toString()}")
                // Prefix "880" or code "bd" allows 11 digits; every other country allows 12.
                if (country.phonePrefix.equals("880") || country.countryCode.equals("bd")) {
                    findViewById<EditText>(R.id.etPhoneAccess).filters = arrayOf(InputFilter.LengthFilter(11))
                } else {
                    findViewById<EditText>(R.id.etPhoneAccess).filters = arrayOf(InputFilter.LengthFilter(12))
                }
                findViewById<TextView>(R.id.tvCountryCodeAccess).text =
                    "${String.format("${country.phonePrefix}")}"
                // The flag drawable name is "flag_" plus the lower-case country code, with "bd"
                // used when the code is null; a code "DE" becomes "flag_de".
                findViewById<ImageView>(R.id.ivCountryFlagAccess).setImageResource(
                    Utils.getResId("flag_${country.countryCode?.toLowerCase(Locale.ENGLISH)
                        ?: "bd"}")
                )
                countryPos = pos
                // The check uses the picked country's prefix directly, because the phone
                // TextWatcher only runs again on the next edit.
                val picked = Phonenumber.PhoneNumber()
                picked.setCountryCode(U.parseInt(country.phonePrefix as Any, 0))
                picked.setNationalNumber(U.parseLong(findViewById<EditText>(R.id.etPhoneAccess).text.toString(), 0))
                showDoneFab(phoneUtil.isValidNumber(picked))
                dia?.dismiss()
            }
        })

        // Guards the stored index before the dialog is built; -1 is replaced with the default
        // country's position.
        if (countryPos < 0) {
            countryPos = Country.getBDPos(list)
        }
        dia = MaterialDialog.Builder(this)
            .title("Regional Phone Codes")
            .items(list)
            .theme(Theme.LIGHT)
            .adapter(adapt, LinearLayoutManager(this))
            .show()
    }

    /**
     * Sets the button text, builds a client that also asks for the email address, and starts the
     * Google sign-in intent with request code 121 when the button is tapped. It also checks for an
     * account already signed in when the screen opens.
     */
    private fun setGoogleSignIn() {
        setGooglePlusButtonText()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        findViewById<SignInButton>(R.id.btnGoogleSign).setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, 121)
        }
        proceedGoogle(GoogleSignIn.getLastSignedInAccount(this))
    }

    /**
     * A null account means no earlier Google sign-in, so nothing is shown; otherwise a notice
     * names the account.
     */
    private fun proceedGoogle(account: GoogleSignInAccount?) {
        if (account == null) return

        notify("Logged in via Google: ${account.displayName} -> ${account.email}\nAPI call waits for you ...", 1)
    }

    /**
     * SignInButton sets its own label, so the first TextView child is found and given the app's
     * text; the loop stops there.
     */
    private fun setGooglePlusButtonText() {
        // Find the TextView that is inside of the SignInButton and set its text
        val signInButton = findViewById<SignInButton>(R.id.btnGoogleSign)
        for (i in 0 until signInButton.childCount) {
            val v = signInButton.getChildAt(i)

            if (v is TextView) {
                val tv = v as TextView
                tv.text = getString(R.string.google_sign_in)
                return
            }
        }
    }

    /**
     * Asks the RESEND_CODE API to send the SMS again for the current number. On status 200 with
     * data.smsSent it shows a notice, switches to the verification stage if it is not already
     * showing, and restarts the countdown; other statuses are not reported.
     */
    private fun reqResendCode() {

        val number = Phonenumber.PhoneNumber()
        number.setCountryCode(U.parseInt(findViewById<TextView>(R.id.tvCountryCodeAccess).text, 880))
        number.setNationalNumber(U.parseLong(findViewById<EditText>(R.id.etPhoneAccess).text.toString(), 0))

        // Uses the same E.164 format with the plus removed as enter() and verify(), so all three
        // requests identify the same number.
        var phoneNo = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        if (phoneNo.startsWith('+')) {
            phoneNo = phoneNo.substring(1)
        }

        Rester.execute(context, Rester.API.RESEND_CODE, arrayOf(phoneNo),
            Rester.ResterPack(this, { status, json, headers ->
                findViewById<ProgressBar>(R.id.pbAccess).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).isEnabled = true

                if (status == 200) {
                    if (U.getBooleanJ(U.getJSONObjectJ(json, "data"), "smsSent")) {
                        notify("Verification SMS sent to $phoneNo", 1)
                        if (findViewById<LinearLayout>(R.id.llVerifyHolderAccess).visibility != View.VISIBLE) {
                            // Switch to VERIFICATION MODE
                            gotoPhoneVerify()
                        }
                        waitForSms(60)
                    } else {
                        notify("Failed to send verification SMS", -1)
                    }
                }
            }, { isLoading ->
                findViewById<ProgressBar>(R.id.pbAccess).visibility =
                    if (isLoading) View.VISIBLE else View.GONE
                findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).isEnabled =
                    !isLoading
                Lg.d("Access2Activity", "Net on=${isLoading}")
            }))
    }

    /**
     * Joins the six boxes into one code and sends it with the number to VERIFY_OTP. On status 200,
     * a Set-Cookie header is stored and persisted and the app is entered; with no header, only the
     * notice and log run. Any other status shows a red notice.
     */
    private fun verify() {
        //Check all digits were entered
        val digits = arrayOf(
            findViewById<EditText>(R.id.etVerify1Access).text.toString(),
            findViewById<EditText>(R.id.etVerify2Access).text.toString(),
            findViewById<EditText>(R.id.etVerify3Access).text.toString(),
            findViewById<EditText>(R.id.etVerify4Access).text.toString(),
            findViewById<EditText>(R.id.etVerify5Access).text.toString(),
            findViewById<EditText>(R.id.etVerify6Access).text.toString()
        )

        val sb = StringBuilder("")
        //Loop digits and check for errors
        for (s in digits) {
            // Returns at the first empty or non-numeric box, always putting the error on box 1;
            // digits "1" to "6" otherwise join into "123456".
            if (U.isEmpty(s) || !U.isNumber(s)) {
                //Access the text field showing the error
                findViewById<EditText>(R.id.etVerify1Access)
                    .setError("Invalid Digit")
                return
            }
            sb.append(s)
        }

        val number = Phonenumber.PhoneNumber()
        number.setCountryCode(
            U.parseInt(
                findViewById<TextView>(R.id.tvCountryCodeAccess).text,
                880
            )
        )
        number.setNationalNumber(
            U.parseLong(
                findViewById<EditText>(R.id.etPhoneAccess).text.toString(),
                0
            )
        )

        var phoneNo = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        if (phoneNo.startsWith('+')) {
            phoneNo = phoneNo.substring(1)
        }

        Rester.execute(context, Rester.API.VERIFY_OTP, arrayOf(phoneNo, sb.toString()),
            Rester.ResterPack(this, { status, json, headers ->
                findViewById<ProgressBar>(R.id.pbAccess).visibility = View.GONE

                if (status == 200) {
                    notify("Account Verified", 1)
                    Lg.d(TAG, json.toString())
                    // The session cookie is stored under C.SERVER_URL and then persisted through
                    // the application context, before enterIntoApp() finishes this activity.
                    val sCookie = headers?.get("Set-Cookie")
                    if (sCookie != null) {
                        cookieManager?.saveCookie(C.SERVER_URL, sCookie)
                        cookieManager?.persistCookie(App.getContext())

                        enterIntoApp(phoneNo)
                    }
                } else {
                    notify("Failed to verify", -1)
                }
            }, { isLoading ->
                findViewById<ProgressBar>(R.id.pbAccess).visibility =
                    if (isLoading) View.VISIBLE else View.GONE
            }))

    }

    /**
     * Saves the number as the user name, opens the main navigation screen if the intro has already
     * been shown and the intro otherwise, then finishes this activity so Back cannot return to
     * sign-in.
     */
    internal fun enterIntoApp(phoneNumber: String) {
        P.setUserName(context, phoneNumber)

        val launchedOnce = P.getIsAppIntroLaunchedOnce(context)
        if (launchedOnce) {
            val intent = Intent(context, NavigationActivity::class.java)
                .putExtra("navigation_init", true)
            startActivity(intent)
        } else {
            startActivity(Intent(context, AppIntroActivity::class.java))
        }
        finish()
    }

    /**
     * Any exception from unregisterReceiver is dropped, and the flag is cleared in every case.
     */
    private fun unregisterSmsReceiver() {
        try {
            unregisterReceiver(incomingSmsReceiver)
        } catch (e: Exception) {
        } finally {
            isSmsReceiverReg = false
        }
    }

    /**
     * Registers only when the flag is false, so a second call does not register the receiver
     * twice; the flag is set to true even if registration threw.
     */
    private fun registerSmsReceiver() {
        try {
            if (!isSmsReceiverReg)
                registerReceiver(incomingSmsReceiver, IntentFilter("android.provider.Telephony.SMS_RECEIVED"))
        } catch (e: Exception) {
        } finally {
            isSmsReceiverReg = true
        }
    }

    /**
     * An inner class so it can reach the activity's views, verify() and notify() directly. It
     * reads SMS broadcasts and fills the six digit boxes from a matching message.
     */
    inner class IncomingSms : BroadcastReceiver() {

        private val tag = "IncomingSmsReceiver"

        override fun onReceive(context: Context, intent: Intent) {

            // Retrieves a map of extended data from the intent.
            val bundle = intent.extras
            try {

                if (bundle != null) {
                    var message: SmsMessage
                    // A missing or non-array "pdus" extra makes this cast throw, which the catch
                    // below logs.
                    val pdusObj = bundle.get("pdus") as Array<*>
                    for (aPdusObj in pdusObj) {
                        // Each PDU is converted and checked on its own; a matched code returns
                        // from onReceive, so later PDUs in the same broadcast are skipped.
                        message = getIncomingMessage(aPdusObj, bundle)

                        val senderNum = message.getDisplayOriginatingAddress()
                        val incomMsgBody: String = message.getDisplayMessageBody()

                        Lg.i(
                            tag,
                            "senderNum: " + senderNum
                        )
                        // The word must have spaces on both sides, any case: "Your DuComm code is
                        // 123456" matches, but a message starting with "ducomm" does not.
                        if (incomMsgBody.contains(" ducomm ", true)) {
                            val st = StringTokenizer(incomMsgBody, " ")
                            while (st.hasMoreTokens()) {
                                val token = st.nextToken()
                                // The first token of exactly six numeric characters is taken as
                                // the code; setText on each box fires its watcher, and verify()
                                // then sends the code straight away.
                                if (U.isNumber(token) && token.length == 6) {
                                    findViewById<EditText>(R.id.etVerify1Access).setText("" + token.get(0))
                                    findViewById<EditText>(R.id.etVerify2Access).setText("" + token.get(1))
                                    findViewById<EditText>(R.id.etVerify3Access).setText("" + token.get(2))
                                    findViewById<EditText>(R.id.etVerify4Access).setText("" + token.get(3))
                                    findViewById<EditText>(R.id.etVerify5Access).setText("" + token.get(4))
                                    findViewById<EditText>(R.id.etVerify6Access).setText("" + token.get(5))
                                    verify()
                                    return // token found, quit loop
                                }
                            }
                        }

                        // Reached for every PDU that produced no code, including matching messages
                        // without a six-digit token, and shown as a warning notice.
                        notify(
                            "Undefined SMS for Oii from $senderNum\nmessage: $incomMsgBody",
                            0
                        )


                    }
                }

            } catch (e: Exception) {
                Lg.e(tag, "Exception smsReceiver: $e", e)
            }

        }

        private fun getIncomingMessage(aObject: Any?, bundle: Bundle): SmsMessage {

            // From API 23 the PDU format string from the broadcast is passed as well, while older
            // releases use the single-argument form.
            val currentSMS: SmsMessage = if (Build.VERSION.SDK_INT >= 23) {
                val format = bundle.getString("format")
                SmsMessage.createFromPdu(aObject as ByteArray, format)
            } else {
                SmsMessage.createFromPdu(aObject as ByteArray)
            }
            return currentSMS
        }

    }

    /**
     * Lets the user type a new server URL. A blank entry shows a field error and keeps the dialog
     * open; any other text is saved to preferences and C.SERVER_URL and then read back in a toast.
     */
    private fun showServerUrlInputDialog() {
        val mContext = this
        val dialogBuilder = AlertDialog.Builder(mContext)
        dialogBuilder.setTitle("Enter New Server Url")
        val inflater = this.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.input_server_url_dialog, null, false)
        val serverURLEditText: EditText = dialogView.findViewById(R.id.serverEditText)
        serverURLEditText.setText("http://192.168.1.:3141")
        dialogBuilder.setView(dialogView)
        // A null listener here and a click listener set after show() keep the dialog from closing
        // on OK, so a blank entry can be rejected while it stays open.
        dialogBuilder.setPositiveButton(android.R.string.ok, null)

        dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        val dialog = dialogBuilder.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val serverUrlText = serverURLEditText.text
                if (serverUrlText.isBlank() || serverUrlText.isNullOrBlank()) {
                    serverURLEditText.error = getString(R.string.validation_empty)
                } else {
                    P.setServerUrl(mContext, serverUrlText.toString())
                    C.SERVER_URL = serverUrlText.toString()
                    D.showToastShort(mContext, "Set: ${P.getServerUrl(mContext)}")
                    dialog.dismiss()
                }
        }
    }

    /**
     * Shared by phoneLogin() and emailLogin() and matched in onActivityResult, so both Account Kit
     * flows return through the same branch.
     */
    var APP_REQUEST_CODE = 99

    /**
     * Starts Account Kit phone login that asks for an authorization code rather than a token; the
     * result goes to onActivityResult under APP_REQUEST_CODE.
     */
    fun phoneLogin() {
        val intent = Intent(this, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
            LoginType.PHONE,
            AccountKitActivity.ResponseType.CODE
        )
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build())
        startActivityForResult(intent, APP_REQUEST_CODE)
    }

    /**
     * Same as phoneLogin() but with email login, sharing the request code and the result handling.
     */
    fun emailLogin() {
        val intent = Intent(this, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
            LoginType.EMAIL,
            AccountKitActivity.ResponseType.CODE
        )
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build())
        startActivityForResult(intent, APP_REQUEST_CODE)
    }

    /**
     * Reads the Account Kit account already signed in, then logs its phone number and shows it in
     * a long toast; errors are only logged.
     */
    private fun getAccount() {
        AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
            override fun onSuccess(account: Account) {
                var id = account.id
                var phoneNo = account.phoneNumber.toString()

                Lg.d(TAG, " Phone no: $phoneNo ")
                Toast.makeText(this@Access2Activity, phoneNo, Toast.LENGTH_LONG).show()
            }

            override fun onError(error: AccountKitError) {
                Lg.e("AccountKit", error.toString())
            }

        })
    }

    /**
     * The background thread only posts the change back with runOnUiThread, since the view has to
     * be changed on the main thread.
     */
    private fun startProgressBar() {
        Thread {
            runOnUiThread { progressBar.visibility = View.VISIBLE }
        }.start()
    }

}
