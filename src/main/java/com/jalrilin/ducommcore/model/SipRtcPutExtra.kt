package com.jalrilin.ducommcore.model

/**
 * Extras of a SIP call screen, kept per call.
 */
class SipRtcPutExtra
