// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_payment_gateway_web_view.
package kotlinx.android.synthetic.main.activity_payment_gateway_web_view

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import net.brivonor.dial.R

/**
 * These are extension getters on Activity, so any activity can call them. They resolve only
 * against the view tree that activity has set, so they are only meaningful while its content view
 * contains these ids.
 */
val Activity.btnCheckTrxIdBKash: Button get() = findViewById(R.id.btnCheckTrxIdBKash)
val Activity.cardPayOptionsBKash: CardView get() = findViewById(R.id.cardPayOptionsBKash)
val Activity.clPayGwHolderBKash: ConstraintLayout get() = findViewById(R.id.clPayGwHolderBKash)
/**
 * Typed as a plain EditText and looked up afresh on each access, so keep a local when reading it
 * several times in one method.
 */
val Activity.etTrxIdBKash: EditText get() = findViewById(R.id.etTrxIdBKash)
val Activity.pbWebViewBKash: ProgressBar get() = findViewById(R.id.pbWebViewBKash)
val Activity.tilTrxIdBKash: TextInputLayout get() = findViewById(R.id.tilTrxIdBKash)
val Activity.tvTrxIdHowToGetBKash: TextView get() = findViewById(R.id.tvTrxIdHowToGetBKash)
/**
 * Each read returns whatever WebView the tree holds at that moment, so settings applied through
 * one read act on that same view instance.
 */
val Activity.wvPaymentGateway: WebView get() = findViewById(R.id.wvPaymentGateway)
