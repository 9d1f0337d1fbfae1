package com.jalrilin.ducommcore.sip

import android.content.Context
import android.os.Handler
import android.widget.TextView
import com.jalrilin.ducommcore.sip.linphone.LinphoneManager
import org.linphone.core.LinphoneAddress
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneProxyConfig

object S {
    // sip registration state; setting it also updates sipStatus.
    @JvmStatic
    var registrationState: LinphoneCore.RegistrationState = LinphoneCore.RegistrationState.RegistrationNone
        set(value) {
            // Status is derived from the incoming value, so both fields change together on every
            // assignment.
            sipStatus = SipStatus.parse(value)
            field = value
        }

    // current DuSipNo of this device. ( this is the number which SIP server uses to identify this device/user )
    @JvmField
    var currentSipNumber: String = ""

    // sip status
    @JvmField
    var sipStatus: SipStatus = SipStatus.NONE

    // On failure, makes sure the Linphone manager is running and retries after 250 ms, up to 9 retries.
    fun showSipUserName(context: Context?, tvSip: TextView?, retryNo: Int) {
        try {
            if (DuLinphone.getLC() != null) {
                val lc: LinphoneCore = DuLinphone.getLC()
                val proxyConfigList: Array<LinphoneProxyConfig?>? = lc.proxyConfigList
                if (proxyConfigList != null) {
                    for (proxyConfig in proxyConfigList) {
                        if (proxyConfig != null && proxyConfig.isRegistered && proxyConfig.address != null) {
                            val linphoneAddress: LinphoneAddress = proxyConfig.address
                            var user: String? = linphoneAddress.userName
                        }
                    }
                }
            }
        } catch (e: RuntimeException) {
            e.printStackTrace()
            // A null context skips the restart but still schedules the retry.
            if (!LinphoneManager.isInstantiated() && context != null) {
                LinphoneManager.createAndStart(context)
            }
            // Handler() binds to the calling thread's Looper, so this needs a thread that has one.
            // Starting at retryNo 0, the last retry runs with 9, about 2.25 s later.
            Handler().postDelayed(Runnable {
                if (retryNo < 9) {
                    showSipUserName(context, tvSip, retryNo + 1)
                }
            }, 250)
        }
    }
}
