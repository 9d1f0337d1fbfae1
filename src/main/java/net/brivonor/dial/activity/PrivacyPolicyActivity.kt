/*
 * Shows a web page in a WebView under an action bar title. The title and address come from the
 * launching intent's "title" and "_url" extras when present, and from built-in defaults otherwise.
 */
package net.brivonor.dial.activity

import android.os.Bundle
import android.webkit.WebView

import net.brivonor.dial.R

class PrivacyPolicyActivity : BaseActivity() {

    companion object {
        const val TAG: String = "PrivacyPolicyActivity"
    }

    override fun getLayoutResId(): Int = R.layout.activity_privacy_policy

    override fun getDisplayHomeAsUpEnabled(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = intent.getStringExtra("title") ?: "Privacy & Policy"

        val webview: WebView = findViewById(R.id.webview)
        // loadUrl only starts the load, and the page renders asynchronously.
        webview.loadUrl(intent.getStringExtra("_url") ?: "https://app.example/privacy.html")
    }

}
