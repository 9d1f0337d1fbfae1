/*
 * Sends the user to a manufacturer's settings screen where the app can be allowed to start in the
 * background. The target package and activity are chosen by comparing Build.MANUFACTURER, ignoring
 * case, with four names. For three of them the jump waits behind a confirmation dialog, which
 * showAutoStartDialog shows only when stored preferences allow it. For the fourth the screen opens
 * at once. startIntent rethrows launch failures and every caller catches and prints them, so a
 * missing screen never escapes getAutoStartPermission. The dialog's state is kept in preferences
 * through P: a never-ask flag, an autostart flag and the time the dialog was last shown.
 */
package net.brivonor.dial.helpers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.CompoundButton
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import net.brivonor.dial.R

object AutoStartPermissionHelper {
    private const val TAG = "AutoStartPermissionHelper"
    private const val XIAOMI = "xiaomi"
    private const val OPPO = "oppo"
    private const val VIVO = "vivo"
    private const val ONEPLUS = "oneplus"
    private const val BRAND_VIVO = "vivo"
    private const val PACKAGE_VIVO_MAIN = "com.iqoo.secure"
    private const val PACKAGE_VIVO_FALLBACK = "com.vivo.permissionmanager"
    private const val PACKAGE_VIVO_COMPONENT_FALLBACK = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
    private const val PACKAGE_VIVO_COMPONENT_FALLBACK_A = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
    private const val PACKAGE_VIVO_COMPONENT = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"


    @JvmStatic
    fun getAutoStartPermission(context: Context) {
        try {
            // A manufacturer matching none of the names opens nothing; only its name is logged.
            val manufacturer = Build.MANUFACTURER
            if (XIAOMI.equals(manufacturer, ignoreCase = true)) {
                showAutoStartDialog(context, object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        try {
                            // Runs only when the positive button is tapped; the try keeps a launch
                            // failure inside the click handler.
                            startIntent(
                                context,
                                "com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else if (OPPO.equals(manufacturer, ignoreCase = true)) {
                showAutoStartDialog(context, object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        try {
                            startIntent(
                                context,
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else if (VIVO.equals(manufacturer, ignoreCase = true)) {
                showAutoStartDialog(context, object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        try {
                            startIntent(
                                context,
                                "com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else if (ONEPLUS.equals(manufacturer, ignoreCase = true)) {
                // There is no dialog or preference check on this branch, so the screen opens on
                // every call for this manufacturer.
                try {
                    startIntent(
                        context,
                        "com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Logged after whichever branch ran, including when none matched.
            Lg.d("AutoStartPermissionHelper-", manufacturer)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Builds an explicit intent that names both the package and the activity class. startActivity
     * throws when that activity does not exist. The exception is printed and then rethrown so the
     * caller's own handler also sees it.
     */
    private fun startIntent(context: Context, packageName: String, componentName: String) {
        try {
            val intent = Intent()
            intent.component = ComponentName(packageName, componentName)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private fun showAutoStartDialog(
        context: Context,
        singleButtonCallback: MaterialDialog.SingleButtonCallback
    ) {
        val isNeverAsk = P.getIsNeverAskForAutoStart(context)
        val isAutoStart = P.getIsAutoStartEnabled(context)
        val lastTimeStamp = P.getWhenLastAutoStartWindowOpened(context)
        val currentTimeStamp = System.currentTimeMillis()
        Lg.d(
            "AutoStartPermissionHelper", "Dialog flag: " + " isNever Ask: " + isNeverAsk
                    + " is AutoStart " + isAutoStart
        )
        // The dialog is shown only if never-ask is unset, autostart is not recorded as enabled,
        // and more than 40000 ms have passed since it was last shown. Example: shown at 1000000
        // and checked again at 1030000 gives a gap of 30000, so it stays hidden. At 1050000 the
        // gap is 50000, so it shows.
        if (!isNeverAsk && !isAutoStart && currentTimeStamp - lastTimeStamp > 40000) {
            Lg.d("AutoStartPermissionHelper", "Dialog ")
            // The time is saved before the dialog is shown, so the 40000 ms wait counts from
            // display whichever button is then pressed.
            P.setWhenLastAutoStartWindowOpened(context, currentTimeStamp)
            MaterialDialog.Builder(context).title("Enable AutoStart").iconRes(R.mipmap.ic_launcher)
                .content("Please allow Dial to always run in the background,else our services can't be accessed.")
                .theme(Theme.LIGHT).positiveText("ALLOW").onPositive(singleButtonCallback)
                .negativeText("DENY").checkBoxPrompt("Never ask again", false,
                    object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            Lg.d("AutoStartPermissionHelper", "Checked: $isChecked")
                            // Each toggle writes the flag at once, whichever button later closes
                            // the dialog; ticking and then unticking leaves it false.
                            P.setNeverAskForAutoStart(context, isChecked)
                        }
                    }).show()
        }
    }

}
