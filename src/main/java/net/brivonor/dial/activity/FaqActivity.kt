/*
 * Shows the FAQ page in a WebView under an action bar titled "FAQ", with the up arrow enabled
 * through the BaseActivity hook.
 */
package net.brivonor.dial.activity

import android.os.Bundle
import android.webkit.WebView

import net.brivonor.dial.R

class FaqActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_faq

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setTitle("FAQ")

        val wv = findViewById<WebView>(R.id.webview)
        // The same fixed remote page loads each time the screen is created.
        wv.loadUrl("https://files.example/dial/faq.html")
    }

    override fun getDisplayHomeAsUpEnabled(): Boolean {
        return true
    }

    companion object {
        const val TAG = "FaqActivity"
    }
}
