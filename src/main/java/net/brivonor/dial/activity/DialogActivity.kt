/*
 * Shows a titleless, dialog-style screen whose title and message come from the launching intent's
 * "dialogTitle" and "dialogMsg" extras; its OK button just closes the screen.
 */
package net.brivonor.dial.activity

import android.os.Bundle
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalrilin.ducommcore.utils.Lg

import net.brivonor.dial.R

class DialogActivity : AppCompatActivity() {

    val TAG = DialogActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_dialog)
        Lg.d(TAG, "onCreate")
        val dialogTitle = findViewById<TextView>(R.id.tvActivityDialogTitle)
        dialogTitle.text = intent.getStringExtra("dialogTitle")
        val dialogMsg = findViewById<TextView>(R.id.tvActivityDialogAlertMsg)
        dialogMsg.text = intent.getStringExtra("dialogMsg")
        val btnOk = findViewById<TextView>(R.id.btnOk)
        btnOk.setOnClickListener { finish() }
    }
}
