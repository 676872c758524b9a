package com.pelriren.wallet.ui.tai.wire

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Blob layout: magic byte, version byte, role in writeUTF form, one IV-length byte, IV, ciphertext
 * with tag.
 */
object SealedBlob {

    const val MAGIC = 0x53
    const val VERSION = 1
    const val TRANSFORM = "AES/GCM/NoPadding"
    const val AAD_LABEL = "pelriren-wire-seal-v1"
    private const val MAX_ROLE_CHARS = 64

    /** Additional authenticated data: label, role and, if given, index, joined by `|`. */
    fun aad(role: String, index: Long? = null): ByteArray {
        val s = buildString {
            append(AAD_LABEL).append("|").append(role)
            // An index makes a blob open only with that same index, and a blob sealed without one
            // opens only without one.
            if (index != null) append("|").append(index)
        }
        return s.toByteArray(Charsets.UTF_8)
    }

    /**
     * Seal [plaintext] for [role] under [key]. Returns the blob: magic, version, role, IV length,
     * IV, then the ciphertext with its tag. [index], when given, is bound into the AAD.
     */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun seal(role: String, plaintext: ByteArray, key: SecretKey, index: Long? = null): ByteArray {
        // writeUTF stores a 2-byte length. Each char takes at most 3 bytes, so 64 chars is at most
        // 192 bytes.
        require(role.isNotEmpty() && role.length <= MAX_ROLE_CHARS) { "a role is 1..64 chars" }
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed. The cipher supplies one, read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(role, index))
        val ct = cipher.doFinal(plaintext)
        val out = ByteArrayOutputStream(plaintext.size + 64)
        DataOutputStream(out).also {
            it.writeByte(MAGIC)
            it.writeByte(VERSION)
            it.writeUTF(role)
            it.writeByte(cipher.iv.size)
            it.write(cipher.iv)
            it.write(ct)
            it.flush()
        }
        return out.toByteArray()
    }

    /** Role name in a blob header, or null when the header is not a sealed one. */
    fun peekRole(blob: ByteArray): String? = try {
        val din = DataInputStream(ByteArrayInputStream(blob))
        if (din.readByte() != MAGIC.toByte()) null
        else if (din.readByte() != VERSION.toByte()) null
        else din.readUTF()
    } catch (e: IOException) {
        null
    }

    /**
     * Whether the bytes look like a file stored before sealing: the first non-whitespace byte
     * opens a JSON object or array.
     */
    fun looksUnsealed(bytes: ByteArray): Boolean {
        for (b in bytes) {
            // Bytes above 0x7f become chars that match none of these, so non-ASCII content counts
            // as sealed-or-torn.
            val c = b.toInt().toChar()
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue
            return c == '{' || c == '['
        }
        return false
    }

    /**
     * Open [blob] for [role] and return plaintext, or throw [SealRefusal].
     *
     * [index] must match the one the blob was sealed with.
     */
    @Throws(SealRefusal::class)
    fun open(role: String, blob: ByteArray, key: SecretKey, index: Long? = null): ByteArray {
        // Empty input falls to Torn, since looksUnsealed is false for no bytes.
        if (blob.isEmpty() || blob[0] != MAGIC.toByte()) {
            if (looksUnsealed(blob)) throw SealRefusal.Unsealed(role)
            throw SealRefusal.Torn(role, IOException("not a sealed blob"))
        }
        val din: DataInputStream
        try {
            din = DataInputStream(ByteArrayInputStream(blob))
            din.readByte() // magic
            if (din.readByte() != VERSION.toByte()) throw SealRefusal.Torn(role, IOException("unknown seal version"))
            val stored = din.readUTF()
            if (stored != role) throw SealRefusal.WrongRole(role, stored)
            val ivLen = din.readByte().toInt()
            // Only 12 to 16 bytes are accepted. The length byte is signed, so values of 128 and up
            // read as negative and are refused.
            if (ivLen < 12 || ivLen >= 17) throw SealRefusal.Torn(role, IOException("bad iv length $ivLen"))
            val iv = ByteArray(ivLen)
            din.readFully(iv)
            val ct = din.readBytes()

            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad(role, index))
            return cipher.doFinal(ct)
        } catch (e: SealRefusal) {
            throw e
        } catch (e: Exception) {
            throw SealRefusal.Torn(role, e)
        }
    }
}
