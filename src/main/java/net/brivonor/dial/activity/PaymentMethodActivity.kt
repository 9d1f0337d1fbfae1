/*
 * A screen for choosing a payment method. Tapping one of three logo images shows that logo in a
 * shared preview image, Proceed opens ProceedTransactionActivity, and Cancel closes the screen.
 * The choice exists only as the preview's drawable and is not put into the intent for the next
 * screen.
 */
package net.brivonor.dial.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import net.brivonor.dial.R

class PaymentMethodActivity : BaseActivity() {


    companion object {
        const val TAG: String = "PaymentMethodActivity"
    }


    override fun getDisplayHomeAsUpEnabled(): Boolean = true


    override fun getLayoutResId(): Int = R.layout.activity_payment_method

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sendPackageToAPI()
        val activity = this
        supportActionBar?.apply {
           title = "Payment Method"
        }
        // The Proceed button is looked up by the btnSaveProfile id.
        val btnProceed = findViewById<Button>(R.id.btnSaveProfile)
        val btnCancel = findViewById<Button>(R.id.btnCancelPayment)
        val btnBkash = findViewById<ImageView>(R.id.ivBkash)
        val btnRocket = findViewById<ImageView>(R.id.ivRocket)
        val btnVisa = findViewById<ImageView>(R.id.ivVisa)
        
        // The next screen starts without extras, and this activity is not finished, so Back
        // returns here.
        btnProceed.setOnClickListener {
            val myIntent = Intent(this@PaymentMethodActivity, ProceedTransactionActivity::class.java)
            startActivity(myIntent)
        }
        btnCancel.setOnClickListener {
            // Closes this screen and returns to the previous one without starting anything.
            finish();
        }
        // Each logo tap looks up the preview image again and replaces its drawable, so the last
        // tap wins.
        btnBkash.setOnClickListener {
            findViewById<ImageView>(R.id.selectedPaymentMethod).setImageResource(R.drawable.bkash_logo)
        }
        btnRocket.setOnClickListener {
            findViewById<ImageView>(R.id.selectedPaymentMethod).setImageResource(R.drawable.rocket_logo)
        }
        btnVisa.setOnClickListener {
            findViewById<ImageView>(R.id.selectedPaymentMethod).setImageResource(R.drawable.visa_logo)
        }
    }
    
    fun sendPackageToAPI() {
    }


}
