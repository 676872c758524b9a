package com.pelriren.wallet.wake

import com.pelriren.wallet.net.AppProxy
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [HttpDoor] over [HttpURLConnection], opened through [AppProxy.open] like the app's other HTTP.
 * Never follows redirects, keeps caches off and caps the body; any status comes back as a
 * [DoorReply], and a connect/read failure propagates.
 */
internal class HttpUrlDoor : HttpDoor {

    override suspend fun post(url: String, form: String): DoorReply? = call(url) { conn ->
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
    }

    override suspend fun get(url: String): DoorReply? = call(url) { it.requestMethod = "GET" }

    private suspend fun call(url: String, send: (HttpURLConnection) -> Unit): DoorReply =
        withContext(Dispatchers.IO) {
            val conn = AppProxy.open(URL(url))
            try {
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.connectTimeout = TIMEOUT_MILLIS
                conn.readTimeout = TIMEOUT_MILLIS
                send(conn)
                val code = conn.responseCode
                // A refusal's body rides the error stream; it is kept for the caller's log.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                DoorReply(code, stream?.use { readCapped(it) } ?: "")
            } finally {
                conn.disconnect()
            }
        }

    private fun readCapped(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (out.size() < MAX_BODY_BYTES) {
            val n = stream.read(buf, 0, minOf(buf.size, MAX_BODY_BYTES - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    companion object {
        const val MAX_BODY_BYTES = 16 * 1024
        const val TIMEOUT_MILLIS = 10_000
    }
}
