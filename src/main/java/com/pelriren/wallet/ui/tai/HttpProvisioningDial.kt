/*
 * Sends a JSON body by POST over the connection that AppProxy opens, and returns the status code
 * together with the response text. The text comes from the body on a 2xx code and from the error
 * stream otherwise, is capped at 64 KiB, and the connection is closed on every exit.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.net.AppProxy

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

  /**
   * The [TaiProvisioningDoor.Dial] that POSTs JSON through [AppProxy].
   */
  class HttpProvisioningDial : TaiProvisioningDoor.Dial {
    override fun post(
      url: URL,
      body: String,
    ): Pair<Int, String> {
      val connection = AppProxy.open(url)
      try {
        connection.requestMethod = "POST"
        // A 3xx reply is returned as its own code and body; it is not followed.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 30_000
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // errorStream can be null when there is no body, and the text then becomes empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readCapped() }.orEmpty()
        return code to text
      } finally {
        connection.disconnect()
      }
    }

    // The cap stops a hostile endpoint streaming a body that exhausts memory.
    private fun InputStream.readCapped(): String {
      val out = ByteArrayOutputStream()
      val buffer = ByteArray(1024)
      while (out.size() < MAX_BODY_BYTES) {
        // Each read asks only for the room left. With 65,000 bytes held, at most 536 more are
        // read, so the cap is never passed and the rest of the body stays unread.
        val read = read(buffer, 0, minOf(buffer.size, MAX_BODY_BYTES - out.size()))
        if (read < 0) break
        out.write(buffer, 0, read)
      }
      return out.toString("UTF-8")
    }

    private companion object {
      const val MAX_BODY_BYTES = 64 * 1024
    }
  }
