/*
 * Shows one image full screen in a zoomable TouchImageView, loaded either from a URL through Glide
 * or from a drawable id. Tapping the background or the close button closes it.
 */
package net.brivonor.dial.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

import com.bumptech.glide.Glide
import com.jalrilin.ducommcore.utils.U

import kotlinx.android.synthetic.main.activity_zoomable_image.*

import net.brivonor.dial.R
import net.brivonor.dial.views.TouchImageView

class ZoomableImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(R.layout.activity_zoomable_image)

        // "_url" holds either an image URL or a drawable resource id
        val url: String = intent.let { intent: Intent ->
            if (intent.hasExtra("_url"))
                intent.getStringExtra("_url") ?: ""
            else
                ""
        }.let {
            // A missing or empty string extra falls back to reading "_url" as an int (default 0)
            // and turning it into text, so both forms carry on as a string.
            if (it.isEmpty()) intent.getIntExtra("_url", 0).toString() else it
        }
        val tiv = findViewById<TouchImageView>(R.id.tiv)
        // Valid URLs go to Glide; anything else is parsed as a resource id. A result of -1, the
        // fallback passed in, shows guide_bg instead.
        if (U.isValidUrl(url))
            Glide.with(this)
                    .load(url)
                    .into(tiv)
        else {
            val intRes = U.parseInt(url, -1)
            if (intRes != -1)
                tiv.setImageResource(intRes)
            else
                tiv.setImageResource(R.drawable.guide_bg)
        }

        llOuter.setOnClickListener {
            finish()
        }
        btnCloseImage.setOnClickListener {
            finish()
        }

        tiv.run {
            // The image view is sized to the screen dimensions so it fills the window, which was
            // set to MATCH_PARENT above.
            layoutParams = layoutParams.apply {
                width = U.getScreenWidth(this@ZoomableImageActivity)
                height = U.getScreenHeight(this@ZoomableImageActivity)
            }
        }
    }
}
