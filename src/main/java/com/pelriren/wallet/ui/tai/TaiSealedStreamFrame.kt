package com.pelriren.wallet.ui.tai

object TaiSealedStreamFrame {
    /**
     * Parses one decrypted stream plaintext. A frame for another rid yields null; a
     * frame carrying `ev` is progress, one without it is the final sealed reply.
     */
    fun parse(rid: String, plaintext: ByteArray): Parsed? {
        val obj = parseObject(String(plaintext, Charsets.UTF_8)) ?: return null
        // Frames for another request id are dropped, not treated as errors.
        if (obj.string("rid") != rid) return null
        // A delta without text, or an unknown ev value, yields null.
        return when (obj.string("ev")) {
            "delta" -> obj.string("text")
                ?.let { TaiSealedStreamEvent.Delta(it) }
                ?.let { Parsed.Event(it) }
            "reset" -> Parsed.Event(TaiSealedStreamEvent.Reset)
            // With no ev, the whole plaintext is parsed again as the final reply.
            null -> SealedSession.parseReply(rid, plaintext)?.let { Parsed.Final(it) }
            else -> null
        }
    }

    /** A frame is either progress ([TaiSealedStreamEvent]) or the final sealed reply. */
    sealed interface Parsed {
        data class Event(val event: TaiSealedStreamEvent) : Parsed

        data class Final(val reply: SealedReply) : Parsed
    }
}
