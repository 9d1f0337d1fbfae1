/*
 * Maps a Linphone registration state, or its string form, onto a smaller status enum by comparing
 * string names, and unrecognised input falls back to NONE.
 */
package com.jalrilin.ducommcore.sip

import org.linphone.core.LinphoneCore

enum class SipStatus {
    NONE,
    PROGRESSING,
    OK,
    CLEARED,
    FAILED;

    companion object {
        fun parse(regState: LinphoneCore.RegistrationState): SipStatus {

            // Converting to a string lets both overloads share the single mapping below.
            return parse(regState.toString())
        }
        fun parse(regState: String): SipStatus {
            // An unmatched string, including an empty one, yields NONE, the same as
            // RegistrationNone.
            return when (regState) {
                LinphoneCore.RegistrationState.RegistrationNone.toString() -> NONE
                LinphoneCore.RegistrationState.RegistrationProgress.toString() -> PROGRESSING
                LinphoneCore.RegistrationState.RegistrationOk.toString() -> OK
                LinphoneCore.RegistrationState.RegistrationCleared.toString() -> CLEARED
                LinphoneCore.RegistrationState.RegistrationFailed.toString() -> FAILED
                else -> NONE
            }
        }
    }
}
