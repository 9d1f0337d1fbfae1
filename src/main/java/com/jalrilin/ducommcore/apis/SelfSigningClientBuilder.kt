package com.jalrilin.ducommcore.apis

import android.content.Context
import okhttp3.OkHttpClient

/**
 * Builds the OkHttpClient of the REST calls and the socket. The platform checks every certificate
 * and host name, for the app's own server (isSelfSigned) too: a server with a self-signed
 * certificate is reached once that certificate is installed on the device, as
 * res/xml/network_security_config.xml trusts user-installed certificates.
 */
object SelfSigningClientBuilder {

    @JvmStatic
    fun createClient(context: Context, isSelfSigned: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        return builder.build()
    }
}
