package com.pelriren.wallet.ui.tai

import java.io.ByteArrayOutputStream

/**
 * Incremental server-sent-events parser for the companion's reply stream.
 * Bytes arrive in chunks that split lines anywhere, including mid multibyte
 * character — so bytes are buffered and a line is decoded only once whole.
 */
class TaiSseParser {

    /**
     * Set only by a `turn` frame; once true, every feed, finish and consumeLine call yields
     * nothing.
     */
    var isClosed: Boolean = false
        private set

    private val lineBuf = ByteArrayOutputStream()

    // Event-in-progress fields; all of them reset on every frame boundary, so no
    // half-built state can carry across boundaries.
    private var eventName = ""
    private val data = StringBuilder()
    private var dataPresent = false
    private var overflow = false

    /** Feeds the first [len] bytes; returns the events completed by them. Stops
     *  once a `turn` event closes the stream. */
    fun feed(bytes: ByteArray, len: Int): List<TaiStreamEvent> {
        if (isClosed) return emptyList()
        val out = ArrayList<TaiStreamEvent>()
        for (i in 0 until len) {
            val b = bytes[i]
            if (b == NEWLINE) {
                // A line ends at LF; takeLine also strips one trailing CR, so CRLF streams parse
                // the same.
                val event = consumeLine(takeLine())
                if (event != null) {
                    out.add(event)
                    // Bytes after the closing `turn` frame in this chunk are discarded unread.
                    if (isClosed) return out
                }
            } else if (lineBuf.size() < MAX_FRAME_CHARS) {
                lineBuf.write(b.toInt())
            } else {
                // Over-long line: the frame it belongs to is dropped.
                overflow = true
            }
        }
        return out
    }

    /** End of input: flush a trailing buffered line, then close any pending frame. */
    fun finish(): TaiStreamEvent? {
        if (isClosed) return null
        val event = if (lineBuf.size() > 0) consumeLine(takeLine()) else null
        // A trailing data line completes nothing by itself, so an empty line is fed to dispatch
        // the frame left open.
        return event ?: consumeLine("")
    }

    private fun takeLine(): String {
        // Decoding only whole lines keeps a multibyte character split across chunks intact.
        var line = lineBuf.toString(Charsets.UTF_8.name())
        lineBuf.reset()
        if (line.endsWith("\r")) line = line.dropLast(1)
        return line
    }

    fun consumeLine(line: String): TaiStreamEvent? {
        if (isClosed) return null
        return when {
            line.isEmpty() -> {
                val name = eventName
                val payload = data.toString()
                val explicit = dataPresent && !overflow
                eventName = ""
                data.setLength(0)
                dataPresent = false
                overflow = false
                // Even a `turn` frame with empty data is dropped and leaves the stream open.
                if (!explicit || payload.isEmpty()) {
                    null // frames without data, with empty data, or overflowed yield nothing
                } else when (name) {
                    "turn" -> {
                        isClosed = true
                        TaiStreamEvent.Final(payload)
                    }
                    "delta" -> parseObject(payload)?.string("text")?.let(TaiStreamEvent::Delta)
                    "reset" -> TaiStreamEvent.Reset
                    "ping" -> TaiStreamEvent.Ping
                    else -> TaiStreamEvent.Ping // unknown event names count as a keep-alive
                }
            }
            line.startsWith(":") -> null
            line.startsWith("event:") -> {
                eventName = line.substring(6).trim()
                null
            }
            line.startsWith("data:") -> {
                // Only one leading space is stripped: "data:  x" keeps " x".
                val v = line.substring(5).let { if (it.startsWith(" ")) it.substring(1) else it }
                // Data lines join with '\n': "data: a" then "data: b" give "a\nb".
                if (dataPresent) data.append('\n')
                if (data.length + v.length <= MAX_FRAME_CHARS) data.append(v) else overflow = true
                dataPresent = true
                null
            }
            else -> null
        }
    }

    companion object {
        private const val NEWLINE: Byte = '\n'.code.toByte()
        const val MAX_FRAME_CHARS = 1_048_576
    }
}
