package com.pelriren.wallet.ui.tai.wire

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Wrap-and-place for the WireStaticKey custody blob.
 *
 * Layout, magic byte FIRST: `0x57 ("W") | hardware u8 | [u16 len |
 * TEE-refusal sentence when hardware = 3] | x25519-public[32] | iv-len u8
 * (12..16) | iv | AEAD ciphertext+tag` over the 32-byte secret, AAD = the
 * x25519 PUBLIC bytes - an entry whose public half was swapped fails the
 * unwrap. The peek header is outside the AEAD: it is readable in isolation
 * and never carries secret material.
 */
object CustodyWrap {
    const val TRANSFORM: String = "AES/GCM/NoPadding"

    const val UNREADABLE: String =
        "this phone's wire identity could not be read from its secure keystore"

    /**
     * Written first so peek and unwrap reject a foreign blob before reading anything else.
     */
    private const val MAGIC = 0x57
    private const val HW_STRONGBOX = 1
    private const val HW_TEE = 2
    private const val HW_TEE_AFTER_REFUSAL = 3

    /** Unwrap verdict; an unreadable blob surfaces as a typed sentence. */
    sealed interface Unwrapped {
        class Ok(val secret: ByteArray, val facts: StaticKeyFacts) : Unwrapped
        data class Refused(val sentence: String, val cause: Throwable? = null) : Unwrapped
    }

    fun wrap(
        secret: ByteArray,
        publicKey: ByteArray,
        hardware: KeyHardware,
        wrappingKey: SecretKey,
    ): ByteArray {
        require(secret.size == 32 && publicKey.size == 32)
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed, so the provider picks a fresh one per wrap; it is read back from
        // cipher.iv and stored.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
        // AAD must be set before doFinal; it binds the public half to the ciphertext.
        cipher.updateAAD(publicKey)
        val ciphertext = cipher.doFinal(secret)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeByte(MAGIC)
            when (hardware) {
                KeyHardware.StrongBox -> writeByte(HW_STRONGBOX)
                is KeyHardware.Tee ->
                    if (hardware.strongBoxRefusal == null) {
                        writeByte(HW_TEE)
                    } else {
                        writeByte(HW_TEE_AFTER_REFUSAL)
                        // The 512-char cap keeps writeUTF's u16 length in range: at most 3 bytes
                        // per char is 1536 bytes, well under 65535.
                        writeUTF(hardware.strongBoxRefusal.take(512))
                    }
            }
            write(publicKey)
            // One byte is enough; unwrap accepts only 12..16.
            writeByte(cipher.iv.size)
            write(cipher.iv)
            // Ciphertext plus tag: a 32-byte secret with a 16-byte tag is 48 bytes, so a StrongBox
            // blob with a 12-byte IV totals 95 bytes.
            write(ciphertext)
            flush()
        }
        return out.toByteArray()
    }

    /** Header-only view. Null = unreadable; decrypt-free. */
    fun peek(blob: ByteArray): StaticKeyFacts? = try {
        val input = DataInputStream(ByteArrayInputStream(blob))
        if (input.readByte().toInt() != MAGIC) null
        else {
            val hardware = readHardware(input) ?: return null
            // A truncated blob throws EOFException, an IOException, which becomes null.
            val publicKey = ByteArray(32).also(input::readFully)
            StaticKeyFacts(publicKey, hardware)
        }
    } catch (_: IOException) {
        null
    }

    /** Decrypt the secret; the AEAD tag authenticates the public key and ciphertext. */
    fun unwrap(blob: ByteArray, wrappingKey: SecretKey): Unwrapped = try {
        val input = DataInputStream(ByteArrayInputStream(blob))
        if (input.readByte().toInt() != MAGIC) {
            Unwrapped.Refused(UNREADABLE)
        } else {
            // This return exits unwrap itself.
            val hardware = readHardware(input)
                ?: return Unwrapped.Refused(UNREADABLE)
            val publicKey = ByteArray(32).also(input::readFully)
            // readByte is signed, so a length byte above 127 reads negative and fails the range
            // check.
            val ivLength = input.readByte().toInt()
            if (ivLength !in 12..16) {
                Unwrapped.Refused(UNREADABLE)
            } else {
                val iv = ByteArray(ivLength).also(input::readFully)
                // Everything left is ciphertext+tag; trailing bytes become part of it and fail the
                // tag.
                val ciphertext = input.readBytes()
                val cipher = Cipher.getInstance(TRANSFORM)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    wrappingKey,
                    GCMParameterSpec(128, iv),
                )
                cipher.updateAAD(publicKey)
                val secret = cipher.doFinal(ciphertext)
                // Only a 32-byte secret is accepted, matching what wrap requires.
                if (secret.size != 32) {
                    Unwrapped.Refused(UNREADABLE)
                } else {
                    Unwrapped.Ok(secret, StaticKeyFacts(publicKey, hardware))
                }
            }
        }
    } catch (refused: Exception) {
        // A truncated blob, an unusable wrapping key or an AEAD failure all land here.
        Unwrapped.Refused(UNREADABLE, refused)
    }

    /**
     * Hardware codes 1..3; any other byte yields null, which callers treat as unreadable.
     */
    private fun readHardware(input: DataInputStream): KeyHardware? =
        when (input.readByte().toInt()) {
            HW_STRONGBOX -> KeyHardware.StrongBox
            HW_TEE -> KeyHardware.Tee(null)
            // Reads the u16-prefixed sentence that wrap wrote with writeUTF.
            HW_TEE_AFTER_REFUSAL -> KeyHardware.Tee(input.readUTF())
            else -> null
        }
}
