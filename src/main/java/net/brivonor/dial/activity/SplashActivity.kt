/*
 * Shows the splash screen, checks whether the installed version (fixed at 1.0.12) is behind the
 * latest one the server reports, and then opens the main or sign-in screen, passing on the launch
 * extras. onCreate first checks against the version stored by an earlier launch. syncAppVersion
 * then fetches, stores and rechecks it, while a runnable delayed by 500 ms calls switchActivity.
 * The static isVersionFlawed flag links these steps: once a check sets it, later checks return
 * early and the timed switch is skipped, so the user can only go on through the update dialog.
 */
package net.brivonor.dial.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.util.Base64
import android.view.View

import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.splunk.mint.Mint

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlinx.android.synthetic.main.activity_splash.*

import net.brivonor.dial.R

import okhttp3.Headers

import org.json.JSONObject

class SplashActivity : Activity() {
    private val cookieManager = SessionCookieManager.instance
    /**
     * Starts true because the cached check in onCreate runs before onResume. The update dialog is
     * only shown while this is true.
     */
    private var isActivityLive = true

    private var toAnim = true
    private val switchHandler = Handler()
    /**
     * Posted with a 500 ms delay in onCreate and removed in onDestroy, so a destroyed splash never
     * starts the next screen.
     */
    private val switchRunnable = Runnable { switchActivity() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Mint.initAndStartSession(application, "YOUR_MINT_API_KEY")

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        setContentView(R.layout.activity_splash)

        // The flag lives in the companion object and outlives the instance, so each new splash
        // clears it before checking again.
        isVersionFlawed = false
        // Checks against the version saved by an earlier syncAppVersion, so an outdated install
        // can be flagged before the network responds.
        checkAppVersion(P.getLatestVersion(this).split("."), "1.0.12".split("."))
        tvVersionSplash.text = String.format(getString(R.string.current_version_formatter), "1.0.12")

        // If the server response flags an update before the 500 ms timer fires, the timed switch
        // is skipped.
        syncAppVersion()
        tvUpdateSplash.setOnClickListener {
            U.gotoPlayStorePage(this.applicationContext)
        }

        switchHandler.postDelayed(
            switchRunnable, 500
        )

        syncAppDependency()
    }

    override fun onResume() {
        isActivityLive = true
        super.onResume()
    }

    override fun onPause() {
        isActivityLive = false
        super.onPause()
    }

    override fun onDestroy() {
        isActivityLive = false
        switchHandler.removeCallbacks(switchRunnable)
        super.onDestroy()
    }

    /**
     * With mustSwitch false (the timer path), it does nothing while an update is flagged. The
     * dialog's second action passes true to go on anyway.
     */
    private fun switchActivity(mustSwitch: Boolean = false) {
        if (isVersionFlawed && !mustSwitch) return
        Lg.d(TAG, "Cookie= " + cookieManager?.getCookie(C.SERVER_URL))
        // build flavour check
        if ("googleSms" == "fbSms")
            // A stored cookie for C.SERVER_URL leads to NavigationActivity; without one, a sign-in
            // activity opens. putExtras(intent) passes the splash's own launch extras on.
            startActivity(
                Intent(
                    this,
                    if (cookieManager?.getCookie(C.SERVER_URL) != null) NavigationActivity::class.java else Access2Activity::class.java
                ).putExtras(intent)
            )
        else
            startActivity(
                Intent(
                    this,
                    if (cookieManager?.getCookie(C.SERVER_URL) != null) NavigationActivity::class.java else Access2ActivityWithGoogle::class.java
                ).putExtras(intent)
            )

        toAnim = false
        // Finishing removes the splash from the back stack.
        finish()
    }

    /**
     * Only runs when a user name is stored. A 200 response with a non-empty s3bucket replaces
     * C.BUCKET_NAME, while an empty one keeps the current value.
     */
    private fun syncAppDependency() {
        if (P.getUserName(this).isNotEmpty())
            Rester.execute(this, Rester.API.SYNC_DEPENDENCIES,
                    null, Rester.ResterPack(this, { statusCode: Int, response: JSONObject?, _: Headers? ->
                        if (statusCode == 200) {
                            val dataJ = U.getJSONObjectJ(response, "data")
                            U.getStringJ(dataJ, "switchHost")
                            U.getStringJ(dataJ, "s3bucket").let {
                                if (it.isNotEmpty())
                                    C.BUCKET_NAME = it
                            }
                        }
                    }, null, false)
            )
    }

    private fun syncAppVersion() {
        Rester.execute(this, Rester.API.SYNC_APP_VERSION,
            null, Rester.ResterPack(this, { statusCode: Int, response: JSONObject?, _: Headers? ->
                if (statusCode == 200) {
                    val dataJ = U.getJSONObjectJ(response, "data")
                    val versionJ = U.getJSONObjectJ(dataJ, "version")
                    val upstreamVersionCodes = U.getStringJ(versionJ, "value")
                    // Saved before checking, so the next launch can flag the update in onCreate
                    // without waiting for the network.
                    P.setLatestVersion(this, upstreamVersionCodes)
                    checkAppVersion(upstreamVersionCodes.split("."), "1.0.12".split("."))
                }
            }, null, false)
        )
    }


    @Synchronized
    private fun checkAppVersion(verStrCodes: List<String>, mVerCodes: List<String>) {
        // Once the version is flagged, later checks (such as the network one after the cached one)
        // keep the first result and show no second dialog.
        if (isVersionFlawed) return
        // Versions with fewer than three dot-separated parts, such as "1.0", are not compared.
        if (verStrCodes.size < 3 || mVerCodes.size < 3) return
        val verMajor = U.parseInt(verStrCodes[0], 0)
        val verMinor = U.parseInt(verStrCodes[1], 0)
        val verPatch = U.parseInt(verStrCodes[2], 0)

        val mVerMajor = U.parseInt(mVerCodes[0], 0)
        val mVerMinor = U.parseInt(mVerCodes[1], 0)
        // A release-candidate patch like "12-rc1" is cut at the first '-' to "12". Only the
        // installed version is trimmed this way.
        val mVerPatch = U.parseInt(
                if (mVerCodes[2].contains("-rc")) {
                    mVerCodes[2].substring(0, mVerCodes[2].indexOf("-"))
                } else {
                    mVerCodes[2]
                }, 0)


        val isMajorVerFlawed = mVerMajor < verMajor
        val isMinorVerFlawed = mVerMajor == verMajor && mVerMinor < verMinor
        val isPatchVerFlawed = mVerMajor == verMajor && mVerMinor == verMinor && mVerPatch < verPatch
        val majorFlow = if (isMajorVerFlawed) 0 else 1
        val minorFlow = if (isMinorVerFlawed) 0 else 1
        val patchFlow = if (isPatchVerFlawed) 1 else -1

        // 0: major update (forced), 1: minor/patch update (optional), -1: up to date
        val verFlowCode = if (majorFlow < 1) 0 else if (minorFlow < 1) 1 else patchFlow

        // Codes 0 and 1 both flag the version. The update text is written in every case but only
        // shown when the version is flagged.
        isVersionFlawed = verFlowCode > -1
        tvUpdateSplash.text =
            U.getAlteredBoldStr(arrayOf("New Version: $verMajor.$verMinor.$verPatch\n", getString(R.string.version_update_body)), true)
        tvUpdateSplash.visibility = if(isVersionFlawed) View.VISIBLE else View.GONE
        // Skipped while paused or destroyed. The flag is still set, so the timed switch stays
        // blocked.
        if (isVersionFlawed && isActivityLive)
            D.showDialog(
                this
                , SpannableString(getString(R.string.version_update_title))
                , SpannableString(getString(R.string.version_update_body))
                , null
                , SpannableString(getString(R.string.update_now))
                , if (verFlowCode == 0) null else SpannableString(getString(R.string.update_later))
                , object : D.DialogActor {
                    // Update now: opens the Play Store page and closes the splash without
                    // switching screens.
                    override fun onAction(dialog: Dialog) {
                        dialog.dismiss()
                        U.gotoPlayStorePage(this@SplashActivity.applicationContext)
                        this@SplashActivity.finish()
                    }
                }
                , object : D.DialogActor {
                    // Passing true is the only way past a set flag, so this action is how the user
                    // continues with an optional update pending.
                    override fun onAction(dialog: Dialog) {
                        Lg.d(TAG, "Version-update dialog cancel-listener has been triggered.")
                        if (dialog.isShowing) dialog.dismiss()
                        this@SplashActivity.switchActivity(true)
                    }
                }
                , false
                , false
            )
    }


    /**
     * Logs the Base64 form of a SHA digest for each signing certificate of this package. Lookup or
     * digest failures are printed and otherwise ignored.
     */
    @Suppress("unused")
    private fun printAppHash() {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.forEach { signature: Signature ->
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val m = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                Lg.d("KeyHash:", m)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = SplashActivity::class.java.simpleName
        /**
         * Static, so every SplashActivity instance in the process shares it.
         */
        private var isVersionFlawed = false
    }
}
