package com.jalrilin.ducommcore.apis

import android.content.Context
import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Builds the OkHttpClient of the REST calls and the socket. With isSelfSigned the app's own
 * server may present a self-signed certificate; without it (signed storage URLs) the platform's
 * trust checks apply.
 */
object SelfSigningClientBuilder {

    @JvmStatic
    fun createClient(context: Context, isSelfSigned: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        if (isSelfSigned) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
            builder.sslSocketFactory(sslContext.socketFactory, trustAll)
                    .hostnameVerifier { _, _ -> true }
        }
        return builder.build()
    }
}
