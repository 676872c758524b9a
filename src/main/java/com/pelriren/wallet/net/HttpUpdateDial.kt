package com.pelriren.wallet.net

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * Real HTTPS dial: a bounded GET of the signed-update manifest. Never follows
 * redirects, keeps response caches off and caps the body size. A 404 means the
 * manifest is not published.
 */
class HttpUpdateDial : SignedManifestUpdateService.UpdateDial {

    override fun get(url: java.net.URL, proxy: Proxy): String {
        // The connection is opened through [AppProxy.open], not a raw openConnection.
        val conn = AppProxy.open(url)
        try {
            conn.requestMethod = "GET"
            // A 3xx is not followed and fails the 200 check.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            val code = conn.responseCode
            // 404 is tested before the 200 check so callers can tell an unpublished manifest from
            // other failures.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) throw ManifestNotPublished()
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("update manifest: $code")
            }
            return conn.inputStream.use { readCapped(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (out.size() < MAX_BODY_BYTES) {
            // This reads at most the bytes left under the cap. Once 16 KiB is buffered the loop
            // stops and the rest of the body is never read.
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
