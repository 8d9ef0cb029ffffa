/*
 * Sends offline API requests to the lessons API origin (the stage origin in stage QA builds) on
 * the host's OkHttp client, with the host's cookies so the learner's web session authorizes them.
 * A request without a body is a GET and one with a body POSTs it as JSON. Redirects are never
 * followed, any status outside 2xx fails as OfflineHttpFailure, and the response body may not
 * exceed the caller's maximum. cancel ends every call this transport has in flight.
 */
package com.jaltenia.offline

import com.facebook.react.modules.network.ForwardingCookieHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.jaltenia.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class NativeOfflineHttp private constructor(private val origin: String) : OfflineNativeTransport {
    // Built on first use, so the host's client factory is read only once a request is made.
    private val client: OkHttpClient by lazy {
        OkHttpClientProvider.getOkHttpClient().newBuilder()
            .cookieJar(JavaNetCookieJar(ForwardingCookieHandler()))
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .build()
    }
    private val active = mutableSetOf<Call>()

    override fun request(path: String, body: JSONObject?, maximum: Int): ByteArray {
        // Only an absolute path on the fixed origin; a scheme or host in it is refused.
        packageDemand(path.startsWith("/") && !path.startsWith("//") && maximum > 0, "Invalid offline request")
        val builder = Request.Builder().url(origin + path)
            .header("Accept", "application/json").header("Cache-Control", "no-store")
        if (body != null) {
            builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        val call = client.newCall(builder.build())
        synchronized(active) { active.add(call) }
        try {
            call.execute().use { response ->
                if (response.code !in 200..299) throw OfflineHttpFailure(response.code)
                val content = response.body ?: throw IOException("Offline API response missing")
                // A declared length over the bound fails before any byte is read; an undeclared
                // one is bounded while reading.
                packageDemand(content.contentLength() <= maximum, "Native offline data exceeds bounds")
                return content.byteStream().use { it.boundedOfflineBytes(maximum) }
            }
        } finally {
            synchronized(active) { active.remove(call) }
        }
    }

    override fun cancel() {
        synchronized(active) { active.toList() }.forEach(Call::cancel)
    }

    companion object {
        private val origin =
            if (BuildConfig.FOXIMOON_STAGE_QA) "https://stage.api.lessons.example" else "https://api.lessons.example"

        fun production(): NativeOfflineHttp = NativeOfflineHttp(origin)
    }
}
