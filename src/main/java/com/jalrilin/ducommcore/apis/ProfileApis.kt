/*
 * Wraps the profile endpoints of the Rester client. Two read calls fetch the user's profile, copy
 * fields into the P preference store and report through GenericCallbacks. Each update call sends
 * one field together with the stored user name, and only when the reply is a 200 whose
 * data.message equals "success" does it write the new value into P and refresh any label it was
 * given. Every request is a Rester.ResterPack holding a response lambda of status, body and
 * headers, and most updates add a second lambda that receives a Boolean and shows or hides the
 * progress bar. Each request reads the user name from P when it is built, so one must already be
 * stored.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import java.util.Calendar

object ProfileApis {

    /**
     * Log tag taken from the class's simple name, so every Lg.d call from this object shares it.
     */
    private val TAG = ProfileApis::class.java.simpleName


    /**
     * Calls the same GET_PROFILE resource as getMyProfileDetailsStoreSharePref, but keeps only the
     * NID status in P and hands the SIP fields to the caller. Any login step is left to whatever
     * callbacks.onSuccess does.
     */
    @JvmStatic
    fun getSipCredentialAndLogin(context: Context, callbacks: GenericCallbacks) {

        val resterPack = Rester.ResterPack(context, { stCode, response, headers ->

            if (stCode == 200) {
                Lg.d(TAG, "Sip Credentials: $response")
                val data = U.getJSONObjectJ(response, "data")
                Lg.d(TAG, "Sip data :  $data")

                val nidStatus = U.getStringJ(data, "nidVerificationStatus")
                // An empty status is not written, so a value stored by an earlier call stays in
                // place.
                if (!U.isEmpty(nidStatus)) {
                    P.setNidVerificationStatus(context, nidStatus)
                }


                val sipData = U.getJSONObjectJ(data, "sipData")
                // Host and protocol are read with a fallback argument, while number and password
                // are read without one.
                val host = U.getStringJ(sipData, "host", "sip.example:5061")
                val protocol = U.getStringJ(sipData, "protocol", "sips")
                val number = U.getStringJ(sipData, "number")
                val password = U.getStringJ(sipData, "password")
                // Arguments arrive in the order host, number, password, protocol, with protocol
                // last, and the callback implementation must read them in that order.
                callbacks.onSuccess(host, number, password, protocol)
            } else {
                Lg.d(TAG, "Sip Credentials error :  $stCode")
                // The message carries the raw code; for example, a 404 gives "Sip Api Error: 404".
                callbacks.onError("Sip Api Error: $stCode")
            }

        })

        Rester.execute(context, Rester.API.GET_PROFILE, arrayOf(P.getUserName(context)), resterPack)
    }


    /**
     * Refreshes the cached profile. It stores the NID status, balance, expiry and package details,
     * plus any optional profile fields present, into P, then calls onSuccess with no arguments.
     */
    fun getMyProfileDetailsStoreSharePref(context: Context, callbacks: GenericCallbacks) {

        val resterPack = Rester.ResterPack(context, { stCode, response, headers ->

            if (stCode == 200) {
                Lg.d(TAG, "Profile: $response")
                val data = U.getJSONObjectJ(response, "data")

                val nidStatus = U.getStringJ(data, "nidVerificationStatus")
                if (!U.isEmpty(nidStatus)) {
                    P.setNidVerificationStatus(context, nidStatus)
                }


                val sipData = U.getJSONObjectJ(data, "sipData")
                Lg.d(TAG, "Profile: Sip Data:  $sipData")
                // The package object is nested inside sipData, not directly under data.
                val pkg = U.getJSONObjectJ(sipData, "package")
                val balance = U.getStringJ(sipData, "balance")
                val expiry = U.getStringJ(sipData, "expiry")
                // Balance and expiry are written on every 200 reply, unlike the NID status, which
                // is skipped when empty.
                P.setBalance(context, balance)
                P.setExpiryDate(context, expiry)

                val pkgId = U.getIntJ(pkg, "id")
                var minTopUp = U.getStringJ(pkg, "min_topup")
                val rpm = U.getStringJ(pkg, "rpm")
                val pkgName = U.getStringJ(pkg, "name")

                P.setCurrPkgId(context, pkgId)
                P.setCurrMinimumTopUp(context, minTopUp)
                P.setCurrPkgName(context, pkgName)
                P.setCurrPkgRpm(context, rpm)

                // Each optional key is written only when the reply contains it, so a missing key
                // leaves the previously stored value untouched.
                if (data.has("proPicLarge")) {
                    P.setProfilePic(context, data.getString("proPicLarge"))
                }

                if (data.has("username")) {
                    P.setUserName(context, data.getString("username"))
                }

                if (data.has("name")) {
                    P.setDisplayName(context, data.getString("name"))
                }

                if (data.has("nid")) {
                    P.setNidNo(context, data.getString("nid"))
                }

                if (data.has("nidPhotoFront")) {
                    P.setNidFrontPicKey(context, data.getString("nidPhotoFront"))
                }

                if (data.has("nidPhotoBack")) {
                    P.setNidBackPicKey(context, data.getString("nidPhotoBack"))
                }

                if (data.has("address")) {
                    P.setAddress(context, data.getString("address"))
                }

                if (data.has("photo")) {
                    P.setPassportSizePicKey(context, data.getString("photo"))
                }

                if (data.has("dateOfBirth")) {
                    P.setUserDob(context, data.getString("dateOfBirth"))
                }

                // Runs after every write above, so the caller can read fresh values from P as soon
                // as it is notified.
                callbacks.onSuccess()
            } else {
                // On a non-200 status the status is logged and passed to onError.
                Lg.d(TAG, "getMyProfileDetailsStoreShare Status:  $stCode")
                callbacks.onError("Profile Api Error: $stCode")
            }
        })
        // The user name is read from P at this point, when the request is built, not when the
        // reply arrives.
        Rester.execute(context, Rester.API.GET_PROFILE, arrayOf(P.getUserName(context)), resterPack)
    }

    fun updateFullName(fullName: String, dialog: MaterialDialog?, context: Context, pbProfile: ProgressBar, tvFullNameProfile: TextView) {
        // The name is stored and shown before the request goes out, and the earlier name is put
        // back in the label and the preference when the server rejects it.
        val previousFullName = P.getFullName(context)
        P.setFullName(context, fullName)
        tvFullNameProfile.setText(P.getFullName(context))
        val userName = P.getUserName(context)
        // The response lambda hides the progress bar as its first step, so the bar is hidden on
        // success and on both failure paths.
        Rester.execute(context, Rester.API.UPDATE_OWN_FULL_NAME, arrayOf(userName, fullName), Rester.ResterPack(context, { stCode, response, headers ->
            pbProfile.visibility = View.GONE
            if (stCode == 200) {
                val data = U.getJSONObjectJ(response, "data")
                val message = U.getStringJ(data, "message")
                // A 200 reply whose message is anything other than "success" is handled like an
                // HTTP failure and restores the previous name.
                if (message == "success") {
                    P.setFullName(context, fullName)
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                    D.showToastShort(context, "Full Name Updated")
                    tvFullNameProfile.setText(P.getFullName(context))
                } else {
                    P.setFullName(context, previousFullName)
                    tvFullNameProfile.setText(previousFullName)
                    D.showToastShort(context, "Error!\nPlease try again later, Api not responding.")
                }

            } else {

                P.setFullName(context, previousFullName)
                tvFullNameProfile.setText(previousFullName)
                D.showToastShort(context, "Error!\nPlease try again later, Api not responding.")
            }
        }, { state -> pbProfile.visibility = if (state) View.VISIBLE else View.GONE }))


    }

    /**
     * Unlike updateFullName, nothing is stored or shown until the server confirms. On failure only
     * a toast appears and the label keeps its old text.
     */
    fun updateDob(calendar: Calendar, context: Context, pbProfile: ProgressBar, tvDobProfile: TextView) {

        // The date goes through getDateString, and the same string is both sent and stored on
        // success, so P holds exactly what the server accepted.
        val finalDate = getDateString(calendar.timeInMillis)
        Rester.execute(context, Rester.API.UPDATE_OWN_DOB, arrayOf(P.getUserName(context), finalDate), Rester.ResterPack(context,
                { status, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (status == 200) {

                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        // On success the label is refilled from P rather than from finalDate, so
                        // it shows what was stored.
                        if (message == "success") {
                            P.setUserDob(context, finalDate)
                            D.showToastShort(context, "DOB Updated")
                            tvDobProfile.setText(P.getUserDob(context))
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")
                    }

                }, { status ->
            pbProfile.visibility = if (status) View.VISIBLE else View.GONE
        }))

    }

    /**
     * Sends the new NID number and only stores it in P and shows it in the label after a "success"
     * reply.
     */
    fun updateNidNo(nidNo: String, dialog: MaterialDialog?, context: Context, pbProfile: ProgressBar, tvNidNoProfile: TextView) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_NID_NO, arrayOf(userName, nidNo), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        if (message == "success") {
                            P.setNidNo(context, nidNo)

                            // The dialog is optional and is dismissed only on success, so on
                            // failure it stays open and the user can retry.
                            if (dialog != null) {
                                dialog.dismiss()
                            }
                            D.showToastShort(context, "Nid No Updated")
                            tvNidNoProfile.setText(P.getNidNo(context))
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")
                    }
                }, { state -> pbProfile.visibility = if (state) View.VISIBLE else View.GONE }))
    }

    /**
     * Follows the same confirm-then-store pattern as updateNidNo, here for the address.
     */
    fun updateAddress(address: String, dialog: MaterialDialog?, context: Context, pbProfile: ProgressBar, tvAddressProfile: TextView) {

        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_ADDRESS, arrayOf(userName, address), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")

                        if (message == "success") {
                            P.setAddress(context, address)

                            if (dialog != null) {
                                dialog.dismiss()
                            }
                            D.showToastShort(context, "Address Updated")
                            tvAddressProfile.setText(P.getAddress(context))
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")
                    }
                }, { status ->
            pbProfile.visibility = if (status) View.VISIBLE else View.GONE
        }))
    }

    /**
     * Follows the same confirm-then-store pattern, for the display name.
     * getMyProfileDetailsStoreSharePref fills the same P entry from the profile's "name" key.
     */
    fun updateDisplayName(name: String, dialog: MaterialDialog?, context: Context, pbProfile: ProgressBar, tvDisplayNameProfile: TextView) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_DISPLAY_NAME, arrayOf(userName, name), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        if (message == "success") {
                            P.setDisplayName(context, name)

                            if (dialog != null) {
                                dialog.dismiss()
                            }
                            D.showToastShort(context, "Name Updated")
                            tvDisplayNameProfile.setText(P.getDisplayName(context))
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")
                    }
                }, { status ->
            pbProfile.visibility = if (status) View.VISIBLE else View.GONE
        }))
    }

    /**
     * Takes a picture key rather than image data and sends it with the user name. On success it
     * stores only the key in P and refreshes no view.
     */
    fun updateProfilePicture(proPicKey: String, context: Context, pbProfile: ProgressBar) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_PROFILE_PICTURE, arrayOf(userName, proPicKey), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        if (message == "success") {
                            P.setProfilePicKey(context, proPicKey)
                            D.showToastShort(context, "Picture Updated")
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")

                    }
                }, { state -> pbProfile.visibility = if (state) View.VISIBLE else View.GONE }))

    }


    /**
     * Same flow as updateProfilePicture, storing the front NID key that
     * getMyProfileDetailsStoreSharePref otherwise fills from "nidPhotoFront".
     */
    fun updateNidPictureFront(nidPicKey: String, context: Context, pbProfile: ProgressBar) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_NID_PICTURE_FRONT, arrayOf(userName, nidPicKey), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        if (message == "success") {
                            P.setNidFrontPicKey(context, nidPicKey)
                            D.showToastShort(context, "NID FRONT Updated")
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")

                    }
                }, { status ->
            pbProfile.visibility = if (status) View.VISIBLE else View.GONE
        }))
    }

    /**
     * Same flow, storing the back NID key that the profile refresh fills from "nidPhotoBack".
     */
    fun updateNidPictureBack(nidPicKey: String, context: Context, pbProfile: ProgressBar) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_NID_PICTURE_BACK, arrayOf(userName, nidPicKey), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")
                        if (message == "success") {
                            P.setNidBackPicKey(context, nidPicKey)
                            D.showToastShort(context, "NID BACK Updated")
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")

                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")

                    }
                }, { status ->
            pbProfile.visibility = if (status) View.VISIBLE else View.GONE
        }))
    }

    /**
     * Same flow, storing the key that the profile refresh fills from "photo".
     */
    fun updatePassportSizePicture(passportPicKey: String, context: Context, pbProfile: ProgressBar) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_OWN_PASSPORT_PICTURE, arrayOf(userName, passportPicKey), Rester.ResterPack(context,
                { stCode, response, headers ->
                    pbProfile.visibility = View.GONE
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        val message = U.getStringJ(data, "message")

                        if (message == "success") {
                            P.setPassportSizePicKey(context, passportPicKey)
                            D.showToastShort(context, "Passport Size Picture Updated")
                        } else {
                            D.showToastShort(context, "Error!\nPlease try again later.")
                        }
                    } else {
                        D.showToastShort(context, "Error!\nPlease try again later.")
                    }
                }, { status -> pbProfile.visibility = if (status) View.VISIBLE else View.GONE }))
    }

    /**
     * Sends the coordinates as strings in the order user name, latitude, longitude. The ResterPack
     * gets no progress lambda, and the caller gets no result, since both outcomes are only logged.
     */
    fun updateUserLocation(context: Context, latitude: String, longitude: String) {
        val userName = P.getUserName(context)
        Rester.execute(context, Rester.API.UPDATE_LOCATION, arrayOf(userName, latitude, longitude), Rester.ResterPack(context,
                { stCode, response, headers ->
                    if (stCode == 200) {
                        val data = U.getJSONObjectJ(response, "data")
                        Lg.d(TAG, "Location Update Successfully: $data")

                    } else {
                        Lg.d(TAG, "Location Update Failed")

                    }
                }))

    }

    /** Formats the given time as yyyy-MM-dd, or returns an empty string for null. */
    @JvmStatic
    fun getDateString(millis: Long?): String {
        // A null time gives an empty string rather than a formatted date.
        if (millis == null) {
            return ""
        }
        // Calendar.getInstance uses the default time zone, so the day written depends on the
        // device's zone for the same millis.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        // Calendar.MONTH counts from zero, hence the +1.
        var month = (calendar.get(Calendar.MONTH) + 1).toString() + ""
        // The padding test uses the raw zero-based value. MONTH 8 becomes "09", while MONTH 9
        // becomes "10" and needs no leading zero.
        if (calendar.get(Calendar.MONTH) < 9) {
            month = "0" + (calendar.get(Calendar.MONTH) + 1)
        }
        var day = calendar.get(Calendar.DAY_OF_MONTH).toString() + ""
        // Days below 10 get a leading zero: day 7 becomes "07" and day 10 stays "10".
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            day = "0" + calendar.get(Calendar.DAY_OF_MONTH)
        }
        // The year is used as is, with no padding, and the parts are joined with hyphens into
        // year-month-day.
        return calendar.get(Calendar.YEAR).toString() + "-" + month + "-" + day
    }
    
}
