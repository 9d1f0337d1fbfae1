/*
 * Small dialog shown after a video call: OK closes it, and Redial starts RtcActivity with this
 * activity's own extras.
 */
package net.brivonor.dial.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import com.jalrilin.ducommcore.utils.Lg

import kotlinx.android.synthetic.main.activity_video_call_exit.*

import net.brivonor.dial.R

class VideoCallExitDialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_video_call_exit)
        Lg.d("VideoCallExitDialogActivity", "onCreate")

        btnOk.setOnClickListener {
            finish()
        }
        btnRedial.setOnClickListener {
            // Redial does not finish this dialog, so it stays in the back stack under the new call
            // screen.
            startActivity(Intent(this, RtcActivity::class.java).putExtras(intent))
        }
    }
}
