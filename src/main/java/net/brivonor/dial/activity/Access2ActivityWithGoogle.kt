/*
 * Runs the phone-number sign-in screen. A country picker sets the dialing prefix, and each edit of
 * the number field is checked with libphonenumber; the send-code and login buttons are enabled
 * only while the number is valid. Sending a code passes the number, without its leading plus, to
 * Rester.execute with the ENTER API. A 200 reply whose data has smsSent true opens
 * VerificationActivity with the number and the returned token. The password path calls LOG_IN and
 * then opens the intro or main screen, while countryPos is shared by the text watcher, the picker
 * and onCreate.
 */
package net.brivonor.dial.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.Country
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.rd.PageIndicatorView

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import java.util.Locale

import net.brivonor.dial.R
import net.brivonor.dial.adapter.CountryRvAdapter
import net.brivonor.dial.analytics.EventLogger
import net.brivonor.dial.otp.VerificationActivity
import net.brivonor.dial.utils.Utils

/**
 * Login,signup screen
 *
 */
class Access2ActivityWithGoogle : BaseActivity() {

  /**
   * Assigned to this activity in onCreate and passed to Rester and EventLogger, so it must not be
   * read before onCreate runs.
   */
  private lateinit var context: Context
  private lateinit var phoneUtil: PhoneNumberUtil
  /**
   * Index into Country.allCountryList for the selected country; stays -1 until onCreate sets it,
   * and the picker overwrites it on each selection.
   */
  private var countryPos = -1

  override fun getLayoutResId() = R.layout.activity_access2_google


  /**
   * phoneUtil is created before the text watcher is attached, so the first edit can already
   * validate. ADJUST_RESIZE lets the window shrink when the keyboard opens, and
   * trackKeyboardHeight needs that to see vHeightAccess change height.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    context = this@Access2ActivityWithGoogle
    countryPos = Country.getBDPos()
    phoneUtil = PhoneNumberUtil.createInstance(context)
    trackKeyboardHeight()
    configHintSwitcher()
    var vpGuide = findViewById<ViewPager>(R.id.vpGuideAccess)
    vpGuide.adapter = guidePagerAdapter
    var pivGuide = findViewById<PageIndicatorView>(R.id.pivGuide)
    pivGuide.count = guidePagerAdapter.count

    findViewById<View>(R.id.vCountrySelector).setOnClickListener {
      showCountryPickerDialog()
    }

    findViewById<EditText>(R.id.etPhoneAccess)
        .addTextChangedListener(object : TextWatcher {

          override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int) {}

          override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int) {}

          // Builds the number from the selected country's prefix and the typed text, then enables
          // the buttons only if libphonenumber accepts it. Every edit also remeasures the layout,
          // because the keyboard is normally open while typing.
          override fun afterTextChanged(s: Editable?) {
            val phoneNumber = Phonenumber.PhoneNumber()
            val country: Country = Country.allCountryList[countryPos]
            // The !! throws if the selected country has no phonePrefix.
            phoneNumber.countryCode = U.parseInt(country.phonePrefix!!, 0)
            phoneNumber.nationalNumber = U.parseLong(s!!.toString(), 0L)
            Lg.d(TAG, "Validating: $phoneNumber")
            enableApiCallers(phoneUtil.isValidNumber(phoneNumber))
            trackKeyboardHeight()
          }

        })

    findViewById<Button>(R.id.btnSendOtpAccess)
        .setOnClickListener { enter() }

    // Works in two steps: the first tap only reveals the password field, and a tap while it is
    // visible attempts the login.
    findViewById<Button>(R.id.btnLoginAccess)
        .setOnClickListener {
          if (findViewById<TextInputLayout>(R.id.tilPasswordLogin)
              .visibility == View.VISIBLE) {
            tryLoginWithPassword()
            return@setOnClickListener
          }
          findViewById<TextInputLayout>(R.id.tilPasswordLogin)
              .visibility = View.VISIBLE
        }

    // Runs after the listeners are set, so both buttons start disabled until a valid number is
    // typed.
    enableApiCallers(false)

    findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess)
        .setOnClickListener { enter() }

    // A tap on the logo opens the dialog that replaces the server URL.
    findViewById<ImageView>(R.id.ivLogoAccess)
        .setOnClickListener {
          showServerUrlInputDialog()
        }

    findViewById<TextView>(R.id.tvTermsLogin)
        .setOnClickListener {
          startActivity(Intent(
              this@Access2ActivityWithGoogle,
              PrivacyPolicyActivity::class.java)
              .putExtra("title", getString(R.string.title_terms))
              .putExtra("_url", "https://docs.example/terms.html"))
        }

    findViewById<TextView>(R.id.tvPrivacyLogin)
        .setOnClickListener {
          startActivity(Intent(
              this@Access2ActivityWithGoogle,
              PrivacyPolicyActivity::class.java))
        }
  }

  override fun getEntryAnimId(): Int = R.anim.fade_in

  private fun showServerUrlInputDialog() {
    val builder = AlertDialog.Builder(this)
    builder.setTitle("Enter New Server Url")

    // Set up the input
    val view = layoutInflater.inflate(R.layout.input_server_url_dialog, null, false)
    val serverURLEditText = view.findViewById<EditText>(R.id.serverEditText)
    serverURLEditText.setText("http://192.168.1.:3141")
    builder.setView(view)

    // Set up the buttons
    builder.setPositiveButton(android.R.string.ok, null)
    builder.setNegativeButton(android.R.string.cancel) { dialog_it, _ ->
      dialog_it.cancel()
    }

    // The positive button got a null listener and is rewired only after show(). Handling the click
    // this way stops the dialog from closing by itself, so blank input can keep it open with an
    // error.
    val dialog = builder.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

      if (serverURLEditText.text.isBlank()) {
        serverURLEditText.error = getString(R.string.validation_empty)
      } else {
        // Stores the URL through P and also in C.SERVER_URL, then shows the value read back from
        // P.
        P.setServerUrl(this, serverURLEditText.text.toString())
        C.SERVER_URL = serverURLEditText.text.toString()
        D.showToastShort(this, "Set: ${P.getServerUrl(this)}")
        dialog.dismiss()
      }
    }
  }


  /**
   * Takes the keyboard height as the gap between the largest and smallest measured heights of
   * vHeightAccess. Example: 1800 measured without the keyboard and 1100 with it give 700, which is
   * saved. A height below 1 means the view is not laid out yet and is skipped. A single
   * measurement makes max equal min, so nothing is saved.
   */
  private fun trackKeyboardHeight() {
    val vHeightAccess = findViewById<View>(R.id.vHeightAccess)
    var h = vHeightAccess.height
    if (h < 1) return
    maxHeight = if (h > maxHeight) h else maxHeight
    minHeight = if (h < minHeight) h else minHeight
    h = maxHeight - minHeight
    Lg.d(TAG, "Probable Keyboard height = $h")
    if (h > 0)
      P.setKeyboardHeight(this, h)
  }

  /**
   * The sentinel start values make the first real height set both the maximum and the minimum.
   */
  private var maxHeight = -1
  private var minHeight = Integer.MAX_VALUE


  /**
   * Only REQ_PHONE_HINT is handled here; every other request goes to the superclass. The
   * credential id is parsed with region "BD", and its national number is put into the field, which
   * fires the text watcher and revalidates.
   */
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    if (requestCode == REQ_PHONE_HINT) {
      val credential = data?.getParcelableExtra<Credential>(
          "com.google.android.gms.credentials.Credential")
      credential?.id?.let {
        val phoneNumber =
          phoneUtil.parse(it, "BD")
        val etPhoneAccess = findViewById<EditText>(R.id.etPhoneAccess)
        etPhoneAccess.setText("${phoneNumber.nationalNumber}")
      }
      return
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * The factory is set before setCurrentText because the switcher builds its TextViews from it.
   * Each view is a single line ellipsized at the end.
   */
  private fun configHintSwitcher() {
    findViewById<TextSwitcher>(R.id.tswHintAccess)
        .setFactory {
          val tv = TextView(this)
          tv.textSize = 14f
          tv.ellipsize = TextUtils.TruncateAt.END
          tv.maxLines = 1
          tv.setTextColor(ContextCompat.getColor(this, R.color.black_54_percent))
          tv
        }
    findViewById<TextSwitcher>(R.id.tswHintAccess).setCurrentText(getString(R.string.start_messaging))
    findViewById<TextSwitcher>(R.id.tswHintAccess).setOutAnimation(this, R.anim.collapse_up)
    findViewById<TextSwitcher>(R.id.tswHintAccess).setInAnimation(this, R.anim.collapse_down)
  }

  private fun showCountryPickerDialog() {
    val allCountryList = Country.allCountryList
    // Declared before the adapter so the selection callback can dismiss the dialog once it is
    // assigned below.
    var dialog: MaterialDialog? = null
    val countryRvAdapter =
      CountryRvAdapter(allCountryList, object : SimpleCallback<Any?> {
        override fun callback(_it: Any?) {
          // The adapter reports the position as Any?, so it is cast to Number and sent to the Int
          // overload.
          callback((_it as Number).toInt())
        }

        fun callback(_pos: Int) {
          val country = allCountryList[_pos]
          Lg.e(TAG, "Selected Country: $country")

          // Sets a length limit on the number field: 11 characters when the prefix is "880" or the
          // code is "bd", otherwise 12. Assigning the array replaces any filters set before.
          if (country.phonePrefix.equals("880") || country.countryCode.equals("bd")) {
            findViewById<EditText>(R.id.etPhoneAccess).filters = arrayOf(
                InputFilter.LengthFilter(11))
          } else {
            findViewById<EditText>(R.id.etPhoneAccess).filters = arrayOf(
                InputFilter.LengthFilter(12))
          }

          findViewById<TextView>(R.id.tvCountryCodeAccess)
              .text = String.format("${country.phonePrefix}")
          // Builds a drawable name from the lowercase country code, for example "IN" gives
          // flag_in. A null code falls back to flag_bd.
          val countryCode = "flag_${country.countryCode?.lowercase(Locale.ENGLISH) ?: "bd"}"
          findViewById<ImageView>(R.id.ivCountryFlagAccess)
              .setImageResource(Utils.getResId(countryCode))
          // Revalidates the text already typed against the new prefix, because the buttons still
          // reflect the old country.
          countryPos = _pos
          val pickedNumber = Phonenumber.PhoneNumber()
          pickedNumber.countryCode = U.parseInt(country.phonePrefix!!, 0)
          pickedNumber.nationalNumber = U.parseLong(
              findViewById<EditText>(R.id.etPhoneAccess).text.toString(), 0L)
          enableApiCallers(phoneUtil.isValidNumber(pickedNumber))
          dialog?.dismiss()
        }
      })

    // Gives countryPos a default if it was never set.
    if (countryPos < 0)
      countryPos = Country.getBDPos(allCountryList)

    dialog = MaterialDialog.Builder(this)
        .title("Regional Phone Codes")
        .items(allCountryList)
        .theme(Theme.LIGHT)
        .adapter(countryRvAdapter, LinearLayoutManager(this))
        .show()

  }

  /**
   * Shared by validation and by enableUi, so any busy or validity change decides both buttons
   * together.
   */
  private fun enableApiCallers(isToEnable: Boolean) {
    findViewById<Button>(R.id.btnLoginAccess).isEnabled = isToEnable
    findViewById<Button>(R.id.btnSendOtpAccess).isEnabled = isToEnable
  }

  /**
   * The prefix is read from the label that the picker writes, not from countryPos. An invalid
   * number sets an error on the field and sends nothing.
   */
  private fun enter() {
    val phoneNumber = Phonenumber.PhoneNumber()
    phoneNumber.countryCode = U.parseInt(findViewById<TextView>(
        R.id.tvCountryCodeAccess)
        .text, 0)
    phoneNumber.nationalNumber = U.parseLong(findViewById<EditText>(
        R.id.etPhoneAccess)
        .text.toString(), 0L)

    if (!phoneUtil.isValidNumber(phoneNumber)) {
      findViewById<EditText>(R.id.etPhoneAccess).error = "Invalid Phone Number"
      return
    }

    var phoneNo = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
    // E164 output such as +8801712345678 becomes 8801712345678, the form sent to the server and
    // passed on to VerificationActivity.
    phoneNo = if (phoneNo.startsWith('+')) phoneNo.substring(1) else phoneNo

    Lg.d(TAG, phoneNo)
    U.hideKeyboard(this@Access2ActivityWithGoogle)
    // netConnCb disables the UI while the request runs. The response handler re-enables it before
    // the result is inspected.
    Rester.execute(
        context,
        Rester.API.ENTER,
        arrayOf(phoneNo),
        Rester.ResterPack(
            this,
            apiCb = { code, jsonObject, headers ->
              enableUi(true)
              val dataObj = U.getJSONObjectJ(jsonObject, "data")
              if (code == 200 && U.getBooleanJ(dataObj, "smsSent")
              ) {
                notify("Verification SMS sent to $phoneNo", 1)
                EventLogger(context).sendOtpSuccess("googleSms")
                startActivity(Intent(
                    this,
                    VerificationActivity::class.java)
                    .putExtra("phoneNo", phoneNo)
                    .putExtra("token", U.getStringJ(dataObj, "token")))
              } else {
                // Any reply other than 200 with smsSent true shows a toast and a red notice for
                // 7000 ms.
                D.showToastLong(this, "Please check your net-connection. status: $code")
                notify("Failed to send verification SMS", -1, 7000)
                EventLogger(context).sendOtpFailed("googleSms")

              }
            },
            netConnCb = { enableUi(!it) }
        )
    )
  }

  /**
   * Uses the same number checks as enter(). A password shorter than 4 characters is rejected
   * before any request is made, and only a 200 response counts as a successful login.
   */
  private fun tryLoginWithPassword() {
    val phoneNumber = Phonenumber.PhoneNumber()
    phoneNumber.countryCode = U.parseInt(findViewById<TextView>(
        R.id.tvCountryCodeAccess)
        .text, 0)
    phoneNumber.nationalNumber = U.parseLong(findViewById<EditText>(
        R.id.etPhoneAccess)
        .text.toString(), 0L)

    if (!phoneUtil.isValidNumber(phoneNumber)) {
      findViewById<EditText>(R.id.etPhoneAccess).error = "Invalid Phone Number"
      return
    }

    var phoneNo = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
    phoneNo = if (phoneNo.startsWith('+')) phoneNo.substring(1) else phoneNo
    Lg.d(TAG, phoneNo)
    U.hideKeyboard(this@Access2ActivityWithGoogle)

    val password = findViewById<EditText>(R.id.etPasswordLogin)
        .text.toString()
    if (password.length < 4) {
      findViewById<EditText>(R.id.etPasswordLogin)
          .error = "Invalid Password"
      return
    }
    Rester.execute(
        context,
        Rester.API.LOG_IN,
        arrayOf(phoneNo, password),
        Rester.ResterPack(this, { code, jsonObject, headers ->
          enableUi(true)
          U.getJSONObjectJ(jsonObject, "data")
          if (code == 200
          ) {
            enterIntoApp(phoneNo)
          } else
            notify("Invalid Phone-Number or Password", -1)
        }, { enableUi(!it) })
    )
  }

  /**
   * A single switch for the busy state: the progress bar shows while the inputs and both buttons
   * are disabled, and hides when they are enabled.
   */
  private fun enableUi(_toEnable: Boolean) {
    findViewById<ProgressBar>(R.id.pbAccess).visibility = if (_toEnable) View.GONE else View.VISIBLE
    enableApiCallers(_toEnable)
    findViewById<EditText>(R.id.etPhoneAccess).isEnabled = _toEnable
    findViewById<EditText>(R.id.etPasswordLogin).isEnabled = _toEnable
  }

  /**
   * Saves the number through P.setUserName, then clears the task so Back cannot return here.
   * AppIntroActivity opens until P reports that the intro has launched once; after that
   * NavigationActivity opens.
   */
  private fun enterIntoApp(phoneNumber: String) {
    P.setUserName(this, phoneNumber)
    startActivity(Intent(
        this,
        if (!P.getIsAppIntroLaunchedOnce(this)) AppIntroActivity::class.java
        else NavigationActivity::class.java)
        .putExtra("navigation_init", true)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    finish()
  }

  /**
   * The type sets the background color: -1 is error, 0 warning, 1 article_title, 2 (the default)
   * colorPrimaryDark, and anything else black. For example, notify(msg, -1, 7000) shows red and
   * collapses after 7 seconds.
   */
  private fun notify(
    msg: String,
    type: Int = 2,
    duration: Long = 3000L) {
    findViewById<TextView>(R.id.tvNoticeAccess).text = msg

    val typeColor = when (type) {
      -1 -> R.color.error_color
      0 -> R.color.warning_color
      1 -> R.color.article_title
      2 -> R.color.colorPrimaryDark
      else -> R.color.black
    }
    findViewById<TextView>(R.id.tvNoticeAccess)
        .setBackgroundResource(typeColor)
    U.expand(findViewById<TextView>(R.id.tvNoticeAccess))

    // Each call replaces any pending collapse with one after its own duration.
    findViewById<TextView>(R.id.tvNoticeAccess).removeCallbacks(collapseNotice)
    findViewById<TextView>(R.id.tvNoticeAccess).postDelayed(collapseNotice, duration)
  }

  /**
   * Kept as one instance so removeCallbacks in notify can match and cancel the pending collapse.
   */
  private val collapseNotice = Runnable {
    U.collapse(findViewById<TextView>(R.id.tvNoticeAccess))
  }

  override fun onDestroy() {
    super.onDestroy()
  }


  /**
   * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen. getItem takes the
   * position modulo count, so the index stays within 0..2 for the three guide items.
   */
  private val guidePagerAdapter = object : FragmentStatePagerAdapter(
      supportFragmentManager,
      FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
  ) {
    override fun getItem(_pos: Int): Fragment {
      return GuideFrag.newInstance(GUIDE_ITEMS[_pos % count])
    }

    override fun getCount(): Int {
      return GUIDE_ITEMS.size
    }

  }

  companion object {
    /**
     * Matched in onActivityResult to pick out the phone-hint result.
     */
    private const val REQ_PHONE_HINT = 193
    private const val TAG = "Access2ActivityWithGoogle"
    private val GUIDE_ITEMS: Array<GuideItem> = arrayOf(
        GuideItem(
            R.drawable.guide_one,
            "Free Unlimited App to App Calls \nand Lowest calling rate to Any mobile number"),
        GuideItem(
            R.drawable.guide_two,
            "Unlimited Facetime Video \nCall Facility!"
        ),
        GuideItem(
            R.drawable.guide_three,
            "Group Conference Call\nup to 5 people anytime!")
    )

    /**
     * Each page gets its logo and tag line from its arguments bundle, which the framework keeps
     * when it recreates the fragment. If a key is missing, the DEF values are used instead.
     */
    class GuideFrag : Fragment() {
      companion object {

        private const val KEY_LOGO = "guide_logo"
        private const val KEY_TAG_LINE = "guide_tag_line"
        private val DEF_LOGO_ID =
          R.drawable.guide_audio_call_logo
        val DEF_TAG_LINE =
          GUIDE_ITEMS[0].tagLine
        fun newInstance(
          pGuideItem: GuideItem) =
          GuideFrag().apply {
            arguments = Bundle().apply {
              putInt(KEY_LOGO, pGuideItem.logoId)
              putString(
                  KEY_TAG_LINE,
                  pGuideItem.tagLine)
            }
          }
      }

      override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.frag_guide,
            container,
            false)
      }

      override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        val logoId = args?.getInt(KEY_LOGO, DEF_LOGO_ID) ?: DEF_LOGO_ID
        view.findViewById<ImageView>(R.id.ivLogoGuide).setImageResource(logoId)
        val tagLine = args?.getString(KEY_TAG_LINE, DEF_TAG_LINE) ?: DEF_TAG_LINE
        view.findViewById<TextView>(R.id.tvTagGuide).text = tagLine
      }
    }

    /**
     * Pairs a drawable resource id with the text shown under it on one guide page.
     */
    data class GuideItem(val logoId: Int, val tagLine: String)
  }
}
