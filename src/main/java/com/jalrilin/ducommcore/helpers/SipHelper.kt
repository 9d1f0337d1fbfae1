/*
 * Starts or refreshes SIP registration from stored credentials and from credentials fetched over
 * the network, and checks whether numbers are acceptable. sipRegistration either refreshes a ready
 * service, or registers with the stored values and then asks ProfileApis for fresh ones. The
 * callback stores the reply and registers again only when it differs. registerSip reads the shared
 * tcpRetryLimit counter, so the flag it passes changes from call to call. The number helpers test
 * against region BD and fall back to a few short-code rules.
 */
package com.jalrilin.ducommcore.helpers

import android.content.Context
import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.sip.DuLinphone
import com.jalrilin.ducommcore.sip.service.LinphoneService
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

object SipHelper {
    val TAG = javaClass.simpleName
    /**
     * Post-decremented on every registerSip call and never reset here: the first three calls pass
     * true (3, 2 and 1 are > 0), every later call passes false, and the value keeps falling below
     * zero.
     */
    var tcpRetryLimit = 3

    @JvmStatic
    fun sipRegistration(context: Context) {
        val sipTransportProtocol = P.getSipProtocol(context)
        val sipHostUrlFromPref = P.getSipHostUrl(context)
        val sipNumberFromPref = P.getSipNumber(context)
        val sipPasswordFromPref = P.getSipPassword(context)

        Lg.d(
            TAG, "Sip from sharedPref host:  "
                    + sipHostUrlFromPref + " sipNumber: " +
                    sipNumberFromPref
        )
        // When the service is ready, only a re-register is requested and no credentials are
        // fetched.
        if (LinphoneService.isReady()) {
            DuLinphone.getLC().refreshRegisters()
            Lg.d(TAG, "LinphoneService Already Running so refresh")
        } else {
            if (!U.isEmpty(sipHostUrlFromPref)
                && !U.isEmpty(sipNumberFromPref)
                && !U.isEmpty(sipPasswordFromPref)
            ) {
                // Already Have Sip Id Pass registerSip and then get api response from Id Pass from Api
                registerSip(
                    context, sipHostUrlFromPref, sipNumberFromPref,
                    sipPasswordFromPref, sipTransportProtocol
                )
                Lg.d(TAG, "Already Have Sip Id Pass registerSip")
            }
            // Runs even after registering with the stored values, so a stale stored credential is
            // replaced once the server answers.
            getSipIdPassFromApi(
                context,
                sipHostUrlFromPref, sipNumberFromPref, sipPasswordFromPref
            )
            Lg.d(TAG, "request for Sip Id password from Api")
        }
    }

    fun registerSip(
        context: Context?,
        host: String?,
        sipNumber: String?,
        sipPassword: String?,
        sipTransportProtocol: String?
    ) {
        // Service start, account setup and login run in this order; setAccount takes its fourth
        // argument from tcpRetryLimit as described above.
        DuLinphone.startService(context)
        DuLinphone.setAccount(
            sipNumber, sipPassword, host, ((tcpRetryLimit--) > 0),
            sipTransportProtocol
        )
        DuLinphone.login(sipNumber)
    }

    fun getSipIdPassFromApi(
        context: Context,
        hostFromPref: String,
        sipNumberFromPref: String,
        sipPasswordFromPref: String
    ) {
        ProfileApis.getSipCredentialAndLogin(
            context, object : GenericCallbacks {
                override fun onSuccess(vararg args: Any?) {
                    // Expects at least four String args in the order host, number, password,
                    // protocol; fewer args throw IndexOutOfBoundsException and a non-String throws
                    // ClassCastException.
                    val host = args[0] as String
                    val sipNumber = args[1] as String
                    val sipPassword = args[2] as String
                    val sipTransportProtocol = args[3] as String
                    // The values are stored before the comparison, even when empty, so the next
                    // sipRegistration reads them whether or not a registration follows.
                    P.setSipProtocol(context, sipTransportProtocol)
                    P.setSipHostUrl(context, host)
                    P.setSipNumber(context, sipNumber)
                    P.setSipPassword(context, sipPassword)

                    Lg.d(
                        TAG, "Get sip from api number: " + sipNumber
                                + "Host: " + host
                    )
                    // A new registration happens only when all three values are non-empty and at
                    // least one of them differs from the stored ones.
                    if (!U.isEmpty(host)
                        && !U.isEmpty(sipNumber)
                        && !U.isEmpty(sipPassword)
                        && ((host != hostFromPref)
                                || (sipNumber != sipNumberFromPref)
                                || (sipPassword != sipPasswordFromPref))
                    ) {
                        registerSip(
                            context, host, sipNumber,
                            sipPassword, sipTransportProtocol
                        )
                        Lg.d(TAG, "Get Sip Id and Pass From Api and register in Sip")
                    }
                }

                override fun onError(error: String?) {
                    Lg.d(TAG, "Sip ID PASS API error: " + error)
                }
            }
        )
    }

    /**
     * This method will get voip number and then fetch contaact info , and response with string ,
     * if success then it will return with userName:\n number else given number
     */
    @JvmStatic
    fun getShowAbleName(phoneUtils: PhoneNumberUtil, phoneNo: String): String {
        var displayName: String?
        var strangerNumber: String?
        if (!phoneUtils.isPossibleNumber(phoneNo, "BD")) {
            // Numbers that are not possible for BD are returned as given, with no lookup.
            strangerNumber = phoneNo
            displayName = strangerNumber
        } else {
            strangerNumber = U.parsePhoneNumberForOii(phoneUtils, phoneNo)
            displayName = ThreadHelper.getUserDisplayName(strangerNumber, phoneUtils) + ""
        }

        // A lookup result other than the parsed number counts as a name: name N for input phoneNo
        // gives "N\nphoneNo"; otherwise only phoneNo comes back.
        return if (displayName != strangerNumber) {
            val name = displayName + "\n" + phoneNo
            if (U.isEmpty(name)) phoneNo else name
        } else phoneNo
    }

    @JvmStatic
    fun isSipNumberIsValid(phoneUtils: PhoneNumberUtil, username: String): Boolean {
        return phoneUtils.isPossibleNumber(username, "BD")
    }

    /*
    This method will validate short length number like 333 
     */
    @JvmStatic
    fun parseValidShortDigitNumber(phoneUtils: PhoneNumberUtil, phone: String): Boolean {
        // The fallback rules apply only when the BD check fails; a possible number returns true at
        // once.
        var validPhone = isSipNumberIsValid(phoneUtils, phone)
        if (!validPhone) {
            val len = phone.length
            Lg.d(TAG, "Phone no: $phone length: $len")
            if (len == 3) {
                if (phone.equals("333") ||
                    phone.equals("999")
                ) {
                    validPhone = true
                }
            } else if (len == 5) {
                // Only the length and the first character are checked, so any five-character
                // string starting with 1 or 3, such as 12345, passes.
                if (phone.startsWith("1") ||
                    phone.startsWith("3")
                ) {
                    validPhone = true
                }
            } else if (phone.contentEquals("*") || phone.contentEquals(
                    "#"
                )
            ) {
                // "*" and "#" are not accepted as valid numbers
                validPhone = false
            }
        }
        return validPhone
    }

    @JvmStatic
    fun sipLogOut() {
        // Logout is skipped when getLcIfManagerNotDestroyedOrNull returns null, so the call then
        // does nothing.
        if (DuLinphone.getLcIfManagerNotDestroyedOrNull() != null)
            DuLinphone.logout()
    }
}
