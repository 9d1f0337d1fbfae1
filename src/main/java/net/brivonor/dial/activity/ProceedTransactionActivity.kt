/*
 * Shows the payment method screen, with its layout and the up arrow supplied to BaseActivity
 * through the two overrides. The cancel button closes the screen by calling finish(), which
 * returns to the activity beneath it on the back stack.
 */
package net.brivonor.dial.activity

import android.os.Bundle
import android.widget.Button
import net.brivonor.dial.R

class ProceedTransactionActivity : BaseActivity() {
    override fun getDisplayHomeAsUpEnabled(): Boolean = true
    override fun getLayoutResId(): Int = R.layout.activity_proceed_transaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportActionBar?.setTitle("Payment Method")
        val btnSaveProfile: Button = findViewById(R.id.btnSaveProfile)
        val btnCancel: Button = findViewById(R.id.btnCancel)

        btnSaveProfile.setOnClickListener {

        }

        btnCancel.setOnClickListener {
            finish()
        }
    }

    companion object {
        const val TAG: String = "ProceedTransactionActivity"
    }
}
