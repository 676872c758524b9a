package com.pelriren.wallet.net

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * Real HTTPS dial: GET the rates document. Never follows redirects, keeps
 * response caches off and caps the body size. A connect/read failure or a
 * non-200 response propagates as an exception.
 */
class HttpRateDial : MempoolRateService.RateDial {

    override fun get(url: URL, proxy: Proxy): String {
        // The connection is opened through [AppProxy.open]; the body is capped to bound memory.
        val conn = AppProxy.open(url)
        try {
            conn.requestMethod = "GET"
            // A redirect comes back as a 3xx code and fails the 200 check below, so the request
            // never leaves the given URL.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("rates: $code")
            }
            return conn.inputStream.use { readCapped(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        // Each read asks for at most the room left under the cap, so the body never exceeds
        // MAX_BODY_BYTES. A longer body is cut off at 16 KiB, not rejected.
        while (out.size() < MAX_BODY_BYTES) {
            val n = stream.read(buf, 0, minOf(buf.size, MAX_BODY_BYTES - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    companion object {
        // 16 KiB bounds a hostile response.
        const val MAX_BODY_BYTES = 16 * 1024
        const val TIMEOUT_MILLIS = 10_000
    }
}
