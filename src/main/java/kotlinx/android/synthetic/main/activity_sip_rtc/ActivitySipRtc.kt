// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_sip_rtc.
package kotlinx.android.synthetic.main.activity_sip_rtc

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.brivonor.dial.R

/**
 * Keeps the layout id's underscore form. Like every getter here, it searches the activity's view
 * tree again on each access.
 */
val Activity.bottom_sheet: LinearLayout get() = findViewById(R.id.bottom_sheet)
/**
 * Typed as plain View, so only View methods are available through it without a cast, whatever
 * class the layout uses.
 */
val Activity.dialPadEnableBtn: View get() = findViewById(R.id.dialPadEnableBtn)
val Activity.fabDisconnectRtc: FloatingActionButton get() = findViewById(R.id.fabDisconnectRtc)
val Activity.ivBackSpaceDial: ImageView get() = findViewById(R.id.ivBackSpaceDial)
val Activity.ivCallerOutCall: ImageView get() = findViewById(R.id.ivCallerOutCall)
val Activity.ivCloseDialPad: ImageView get() = findViewById(R.id.ivCloseDialPad)
val Activity.ivMicMuteSip: ImageView get() = findViewById(R.id.ivMicMuteSip)
val Activity.ivSimulcastRequestSipRtcBtn: ImageView get() = findViewById(R.id.ivSimulcastRequestSipRtcBtn)
val Activity.ivSpeakerSip: ImageView get() = findViewById(R.id.ivSpeakerSip)
val Activity.ivUserBackDropOutCall: ImageView get() = findViewById(R.id.ivUserBackDropOutCall)
/**
 * The ten digit keys ll0Dial to ll9Dial are separate LinearLayout getters, not an indexed list.
 * Code mapping a digit to its key has to name each property, for example through a when over 0 to
 * 9.
 */
val Activity.ll0Dial: LinearLayout get() = findViewById(R.id.ll0Dial)
val Activity.ll1Dial: LinearLayout get() = findViewById(R.id.ll1Dial)
val Activity.ll2Dial: LinearLayout get() = findViewById(R.id.ll2Dial)
val Activity.ll3Dial: LinearLayout get() = findViewById(R.id.ll3Dial)
val Activity.ll4Dial: LinearLayout get() = findViewById(R.id.ll4Dial)
val Activity.ll5Dial: LinearLayout get() = findViewById(R.id.ll5Dial)
val Activity.ll6Dial: LinearLayout get() = findViewById(R.id.ll6Dial)
val Activity.ll7Dial: LinearLayout get() = findViewById(R.id.ll7Dial)
val Activity.ll8Dial: LinearLayout get() = findViewById(R.id.ll8Dial)
val Activity.ll9Dial: LinearLayout get() = findViewById(R.id.ll9Dial)
val Activity.tvConnectionStatusSip: TextView get() = findViewById(R.id.tvConnectionStatusSip)
/**
 * The # and * keys are TextViews, unlike the digit LinearLayouts, so code treating all keys alike
 * must go through the common View type.
 */
val Activity.tvHashDial: TextView get() = findViewById(R.id.tvHashDial)
/**
 * Declared EditText despite the tv prefix, so the dialled number can be read and edited through
 * it.
 */
val Activity.tvPhoneDial: EditText get() = findViewById(R.id.tvPhoneDial)
val Activity.tvStarDial: TextView get() = findViewById(R.id.tvStarDial)
val Activity.tvUserNameOutCallSip: TextView get() = findViewById(R.id.tvUserNameOutCallSip)
