// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_otp.
package kotlinx.android.synthetic.main.activity_otp

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.mukesh.OtpView
import net.brivonor.dial.R

/**
 * Each property calls findViewById on the receiving activity every time it is read, so nothing is
 * cached and only views in that activity's current content view are found. The view class comes
 * from the declared property type, so a mismatch fails with ClassCastException at the read.
 */
val Activity.btnResend: Button get() = findViewById(R.id.btnResend)
val Activity.btnResendTimerVerify: Button get() = findViewById(R.id.btnResendTimerVerify)
val Activity.btnVerify: Button get() = findViewById(R.id.btnVerify)
val Activity.cordLayoutVerify: CoordinatorLayout get() = findViewById(R.id.cordLayoutVerify)
/**
 * Named with the layout id's underscore form, unlike its neighbours.
 */
val Activity.otp_view: OtpView get() = findViewById(R.id.otp_view)
val Activity.pbVerify: ProgressBar get() = findViewById(R.id.pbVerify)
val Activity.tvInstructionOtp: TextView get() = findViewById(R.id.tvInstructionOtp)
val Activity.tvNoticeVerify: TextView get() = findViewById(R.id.tvNoticeVerify)
val Activity.tvTitleVerify: TextView get() = findViewById(R.id.tvTitleVerify)
