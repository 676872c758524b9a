package com.pelriren.wallet.ui.tai.wire

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * One Noise handshake. The constructor is private: [Companion.create] checks
 * the pattern, the role and the key material before a handshake is built, and
 * every later rule is read off the fields it was started with.
 */
internal class NoiseHandshake private constructor(
    private val symmetric: NoiseSymmetricState,
    private val initiator: Boolean,
    private val pattern: NoisePattern,
    private val s: ByteArray?,
    private val sPub: ByteArray?,
    private var rs: ByteArray?,
    private val psks: List<ByteArray>,
    private val fixedEphemeral: ByteArray?,
    private val random: SecureRandom,
) {
    private var e: ByteArray? = null
    private var ePub: ByteArray? = null
    /**
     * Index into pattern.messages, which is also the count of messages written or read so far.
     */
    private var msgIndex = 0
    /**
     * PSKs are consumed in list order, one per PSK token.
     */
    private var nextPsk = 0
    private var re: ByteArray? = null
    private var wiped = false

    private val pskMode = pattern.usesPsk

    /** True once [wipe] has run; a wiped handshake refuses every operation. */
    val isWiped: Boolean get() = wiped

    /**
     * Zeroises every secret this handshake holds (the static and ephemeral
     * private halves, the symmetric state, and the PSKs) and closes it.
     * Returns true the first time (a real wipe) and false if it was already
     * wiped.
     */
    fun wipe(): Boolean {
        if (wiped) return false
        wiped = true
        s?.fill(0)
        e?.fill(0)
        fixedEphemeral?.fill(0)
        psks.forEach { it.fill(0) }
        symmetric.wipe()
        msgIndex = pattern.messages.size // fail closed: no further writeMessage or readMessage
        return true
    }

    /**
     * A snapshot reference to every secret byte array the handshake still holds,
     * for memory-residue verification only, never for logging or persistence.
     * After [wipe] returns, scanning them for the static key, ephemeral keys,
     * chaining key, or PSKs must find nothing.
     */
    internal fun secretResidueForProof(): List<ByteArray> = listOfNotNull(s, e, fixedEphemeral, symmetric.ck, symmetric.cipher.keyRef()) + psks

    /**
     * This also reads true after wipe, because wipe moves msgIndex to the end.
     */
    val isFinished: Boolean get() = msgIndex >= pattern.messages.size

    /** A copy of the remote static key, or null when none is known. */
    val remoteStatic: ByteArray? get() = rs?.copyOf()

    val handshakeHash: ByteArray get() = symmetric.h.copyOf()

    /**
     * The initiator writes the even-indexed messages and the responder the odd ones. For example,
     * at msgIndex 1 an initiator reads and a responder writes.
     */
    private val myTurnToWrite: Boolean get() = (msgIndex % 2 == 0) == initiator

    private fun finish(): NoiseTransport {
        val (firstCipher, secondCipher) = symmetric.split()
        // The first cipher from split protects initiator-to-responder traffic. The responder
        // therefore swaps the pair.
        val (send, recv) = if (initiator) firstCipher to secondCipher else secondCipher to firstCipher
        return NoiseTransport(
            send = send,
            recv = recv,
            handshakeHash = symmetric.h.copyOf(),
            remoteStatic = rs?.copyOf(),
        )
    }

    fun writeMessage(payload: ByteArray = ByteArray(0)): NoiseResult<NoiseWritten> {
        if (wiped || isFinished || !myTurnToWrite) return refuse(NoiseError.OutOfTurn)
        val out = ByteArrayOutputStream()
        for (token in pattern.messages[msgIndex]) when (token) {
            NoiseToken.E -> {
                // The fixed ephemeral is copied so that e and fixedEphemeral are separate arrays.
                // wipe zeroes each of them.
                val priv = fixedEphemeral?.copyOf() ?: try {
                    X25519.freshSecret(random)
                } catch (ex: Exception) {
                    return refuse(NoiseError.Entropy)
                }
                val pub = X25519.publicKey(priv)
                out.write(pub)
                symmetric.mixHash(pub)
                // In PSK mode the ephemeral public key is mixed into the key as well as the hash.
                // The reader mirrors this.
                if (pskMode) symmetric.mixKey(pub)
                e = priv
                ePub = pub
            }
            NoiseToken.S -> {
                val mine = sPub ?: return refuse(NoiseError.BadParameters)
                when (val c = symmetric.encryptAndHash(mine)) {
                    is NoiseResult.Ok -> out.write(c.value)
                    is NoiseResult.Refused -> return c
                }
            }
            NoiseToken.PSK -> {
                val k = psks.getOrNull(nextPsk) ?: return refuse(NoiseError.BadParameters)
                symmetric.mixKeyAndHash(k)
                nextPsk++
            }
            NoiseToken.EE, NoiseToken.ES, NoiseToken.SE, NoiseToken.SS -> when (val dh = tokenDh(token)) {
                is NoiseResult.Ok -> symmetric.mixKey(dh.value)
                is NoiseResult.Refused -> return dh
            }
        }
        when (val enc = symmetric.encryptAndHash(payload)) {
            is NoiseResult.Refused -> return enc
            is NoiseResult.Ok -> out.write(enc.value)
        }
        val wire = out.toByteArray()
        // The limit covers the whole wire message, tokens plus the encrypted payload.
        if (wire.size > MAX_HANDSHAKE_MESSAGE) return refuse(NoiseError.Malformed)
        // The turn only advances after every step of the message has succeeded.
        msgIndex++
        return ok(NoiseWritten(wire, if (isFinished) finish() else null))
    }

    fun readMessage(message: ByteArray): NoiseResult<NoiseRead> {
        if (wiped || isFinished || myTurnToWrite) return refuse(NoiseError.OutOfTurn)
        if (message.size > MAX_HANDSHAKE_MESSAGE) return refuse(NoiseError.Malformed)
        var off = 0
        // Returns null when fewer than n bytes remain. The offset only advances on a successful
        // take.
        fun take(n: Int): ByteArray? {
            if (message.size - off < n) return null
            return message.copyOfRange(off, off + n).also { off += n }
        }
        for (token in pattern.messages[msgIndex]) when (token) {
            NoiseToken.E -> {
                val pub = take(32) ?: return refuse(NoiseError.Malformed)
                symmetric.mixHash(pub)
                // In PSK mode the ephemeral public key is also mixed into the key, exactly as on
                // the writing side. Both sides must do this or their keys diverge.
                if (pskMode) symmetric.mixKey(pub)
                re = pub
            }
            NoiseToken.S -> {
                // Once a cipher key is set, the static key travels encrypted with a 16-byte tag,
                // so 48 bytes. Before that it travels in clear as 32 bytes.
                val n = if (symmetric.cipher.hasKey) 32 + 16 else 32
                val c = take(n) ?: return refuse(NoiseError.Malformed)
                when (val pt = symmetric.decryptAndHash(c)) {
                    is NoiseResult.Refused -> return pt
                    is NoiseResult.Ok -> {
                        // The decrypted static must be an X25519 public key, so exactly 32 bytes.
                        if (pt.value.size != 32) return refuse(NoiseError.Malformed)
                        rs = pt.value
                    }
                }
            }
            NoiseToken.PSK -> {
                val k = psks.getOrNull(nextPsk) ?: return refuse(NoiseError.BadParameters)
                symmetric.mixKeyAndHash(k)
                nextPsk++
            }
            NoiseToken.EE, NoiseToken.ES, NoiseToken.SE, NoiseToken.SS -> when (val dh = tokenDh(token)) {
                is NoiseResult.Ok -> symmetric.mixKey(dh.value)
                is NoiseResult.Refused -> return dh
            }
        }
        // Whatever remains after the tokens, possibly nothing, is the payload. It is passed
        // through decryptAndHash even when empty.
        val clear = when (val dec = symmetric.decryptAndHash(message.copyOfRange(off, message.size))) {
            is NoiseResult.Ok -> dec.value
            is NoiseResult.Refused -> return dec
        }
        msgIndex++
        return ok(NoiseRead(clear, if (isFinished) finish() else null))
    }

    private fun tokenDh(token: NoiseToken): NoiseResult<ByteArray> {
        val (priv, pub) = when (token) {
            NoiseToken.EE -> e to re
            // ES always pairs the initiator's ephemeral with the responder's static. So the
            // responder supplies its static and the remote ephemeral.
            NoiseToken.ES -> if (initiator) e to rs else s to re
            // SE pairs the initiator's static with the responder's ephemeral. Each side picks its
            // own half accordingly.
            NoiseToken.SE -> if (initiator) s to re else e to rs
            NoiseToken.SS -> s to rs
            else -> return refuse(NoiseError.BadParameters)
        }
        val p = priv ?: return refuse(NoiseError.BadParameters)
        val q = pub ?: return refuse(NoiseError.BadParameters)
        return when (val out = X25519.dh(p, q)) {
            is DhOutcome.Shared -> ok(out.bytes)
            DhOutcome.NonContributory -> refuse(NoiseError.NonContributory)
            DhOutcome.BadKeyLength -> refuse(NoiseError.BadParameters)
        }
    }

    companion object {
        /** The most a Noise handshake message may carry, in octets. */
        const val MAX_HANDSHAKE_MESSAGE = 65535

        /**
         * A pattern named XX yields "Noise_XX_25519_ChaChaPoly_SHA256". Both sides must derive the
         * same name, or their hashes differ from the start.
         */
        fun protocolName(pattern: NoisePattern) =
            "Noise_${pattern.name}_25519_ChaChaPoly_SHA256"

        /**
         * The single place a handshake may start. The input requirements are
         * checked against the pattern and the role here.
         */
        fun create(
            pattern: NoisePattern,
            initiator: Boolean,
            prologue: ByteArray,
            staticSecret: ByteArray?,
            remoteStatic: ByteArray?,
            psks: List<ByteArray>,
            fixedEphemeral: ByteArray? = null,
            random: SecureRandom = SecureRandom(),
        ): NoiseResult<NoiseHandshake> {
            // Material and role cannot silently disagree: the requirement is a
            // property of the pattern, so the inputs are validated, not trusted.
            if (pattern.needsStatic(initiator) && staticSecret == null) return refuse(NoiseError.BadParameters)
            if (pattern.needsRemoteStaticPremessage(initiator) && remoteStatic == null) return refuse(NoiseError.BadParameters)
            // Exactly one 32-byte PSK is required per PSK the pattern declares.
            if (psks.size != pattern.pskCount) return refuse(NoiseError.BadParameters)
            if (staticSecret != null && staticSecret.size != 32) return refuse(NoiseError.BadParameters)
            if (remoteStatic != null && remoteStatic.size != 32) return refuse(NoiseError.BadParameters)
            if (psks.any { it.size != 32 }) return refuse(NoiseError.BadParameters)
            // A caller-supplied ephemeral must be 32 bytes, like every other
            // X25519 secret used here.
            if (fixedEphemeral != null && fixedEphemeral.size != 32) return refuse(NoiseError.BadParameters)

            val symmetric = NoiseSymmetricState.initialize(protocolName(pattern))
            // The prologue is hashed before any pre-message key. A peer using a different prologue
            // fails its first decryption.
            symmetric.mixHash(prologue)

            val sPub = if (staticSecret != null) X25519.publicKey(staticSecret) else null
            val h = NoiseHandshake(
                symmetric = symmetric,
                initiator = initiator,
                pattern = pattern,
                s = staticSecret?.copyOf(),
                sPub = sPub,
                rs = remoteStatic?.copyOf(),
                psks = psks.map { it.copyOf() },
                fixedEphemeral = fixedEphemeral?.copyOf(),
                random = random,
            )

            // Pre-message keys, in pattern order: the initiator's pre-message
            // key is this side's own static when it is the initiator and the
            // remote static otherwise, and the other way round for the responder.
            for (token in pattern.preInitiator) {
                // Only static keys are accepted as pre-message tokens.
                if (token != NoiseToken.S) return refuse(NoiseError.BadParameters)
                val key = if (initiator) h.sPub else h.rs
                if (key == null) return refuse(NoiseError.BadParameters)
                symmetric.mixHash(key)
            }
            for (token in pattern.preResponder) {
                if (token != NoiseToken.S) return refuse(NoiseError.BadParameters)
                val key = if (initiator) h.rs else h.sPub
                if (key == null) return refuse(NoiseError.BadParameters)
                symmetric.mixHash(key)
            }
            return ok(h)
        }
    }
}
