package com.pelriren.wallet.ui.tai.wire

import java.io.File
import javax.crypto.SecretKey

/**
 * A durable, sealed, APPEND-ONLY log of one feature's records. Each record is
 * framed on disk as a 4-byte big-endian length followed by a [SealedBlob]
 * sealed under this store's [role] key at the record's sequence number, so a
 * single record can be appended without rewriting the file; [replaceAll]
 * rewrites the whole file through [atomicReplace].
 *
 * ### Crash tolerance
 * A frame whose header or body runs past the end of the file is a torn tail:
 * [readAll] stops at it and sets [lastReadDroppedTail], and the next [append]
 * trims those bytes before writing. A zero, negative or oversized length is
 * not a torn tail but corruption, refused as [SealRefusal.Torn].
 *
 * ### Record append without rewriting the file
 * The store holds the decoded record COUNT in memory, which is what lets it
 * seal each new record at `seq = count`. When the count is unknown, or a torn
 * tail is pending, [append] rescans the file for it first.
 *
 * ### Refusals
 * Any failure to seal other than a [SealRefusal] is reported as
 * [SealRefusal.Keystore]; file I/O failures are reported as [SealRefusal.Io].
 */
class SealedLogStore(
    private val file: File,
    val role: String,
    private val keys: SealKeyProvider,
) {
    /**
     * Null means the record count is unknown, so the next append rescans the file before it picks
     * a seq. Burn resets it to null.
     */
    private var count: Long? = null

    /**
     * Whether the LAST [readAll] dropped a torn tail, so that the NEXT
     * [append] will trim unreadable bytes before it writes.
     *
     * A record appended after an unreadable tail would land behind it and be
     * skipped by every later read, so once a tail has been dropped, nothing
     * is appended until that tail has been truncated away.
     */
    var lastReadDroppedTail = false
        private set

    /**
     * Unlike lastReadDroppedTail, this is not reset by readAll. It stays set until scanAndTrim,
     * replaceAll or burn clears it, so append never trusts a count taken over a torn tail.
     */
    private var tailGarbage = false

    /** True iff the log exists (possibly empty). */
    fun exists(): Boolean = file.isFile

    /**
     * Every sealed record, in order. Reading stops at the first frame that
     * does not survive whole (a torn final write, or anything else truncating
     * the file mid-frame); that drop is flagged in [lastReadDroppedTail].
     * Everything before it was read intact, so a record is never skipped.
     */
    fun readAll(): List<ByteArray> {
        lastReadDroppedTail = false
        val bytes = try {
            if (!file.isFile) { count = 0; return emptyList() }
            file.readBytes()
        } catch (e: java.io.IOException) { throw SealRefusal.Io(role, e) }
        if (bytes.isEmpty()) { count = 0; return emptyList() }
        // a plaintext file is refused, never read as sealed records
        if (SealedBlob.looksUnsealed(bytes)) throw SealRefusal.Unsealed(role)

        val key: SecretKey = keys.sealKey(role)
        val out = ArrayList<ByteArray>()
        var pos = 0
        var seq = 0L
        while (pos < bytes.size) {
            val end = frameAt(bytes, pos)
            if (end == null) {
                lastReadDroppedTail = true
                tailGarbage = true
                break
            }
            val blob = bytes.copyOfRange(pos + 4, end)
            // a record sealed for ANOTHER feature is a log that does not belong
            // here; name it, distinct from a damaged one
            val role = SealedBlob.peekRole(blob)
            if (role != null && role != this.role) throw SealRefusal.WrongRole(this.role, role)

            // The seq is the record's position in the file, the same number append used to seal it
            // at count. Opening at any other seq would not match.
            out.add(SealedBlob.open(this.role, blob, key, seq))
            pos = end
            seq++
        }
        // This is the number of intact records, which is the seq the next append seals at.
        count = seq
        return out
    }

    /** Append one sealed record. Durable before returning. */
    fun append(record: ByteArray) {
        // never append behind a torn tail: trim it first, and ONLY then take the
        // count
        val base = if (tailGarbage) scanAndTrim() else (count ?: scanAndTrim())
        // a SealRefusal passes through as itself; any other failure to seal is
        // reported as the keystore's refusal
        val blob = try {
            SealedBlob.seal(role, record, keys.sealKey(role), base)
        } catch (refusal: SealRefusal) {
            // This rethrow comes first so that the broader Exception catch below does not rewrap a
            // specific refusal as Keystore.
            throw refusal
        } catch (e: Exception) { throw SealRefusal.Keystore(role, "this phone's secure keystore refused the key that seals its wire state: $e", e) }
        try {
            val dir: File = file.parentFile ?: throw java.io.IOException("no parent directory")
            if (!dir.isDirectory && !dir.mkdirs()) throw java.io.IOException("could not create ${dir.name}")
            java.io.FileOutputStream(file, /* append = */ true).use { out ->
                val stream = java.io.DataOutputStream(out)
                stream.writeInt(blob.size)
                stream.write(blob)
                stream.flush()
                // The data is synced to storage before count advances, so an append that returns
                // is durable.
                out.fd.sync()
            }
        } catch (e: java.io.IOException) { throw SealRefusal.Io(role, e) }
        count = base + 1
    }

    /** Overwrite the file with exactly [records], sealed at consecutive seqs. */
    fun replaceAll(records: List<ByteArray>) {
        val key = keys.sealKey(role)
        val blobs = try {
            // Seqs 0..n-1 match the positions readAll will open them at.
            records.mapIndexed { i, r -> SealedBlob.seal(role, r, key, i.toLong()) }
        } catch (e: Exception) { throw SealRefusal.Keystore(role, "this phone's secure keystore refused the key that seals its wire state: $e", e) }
        atomicReplace(file, role) { out ->
            val stream = java.io.DataOutputStream(out)
            for (b in blobs) { stream.writeInt(b.size); stream.write(b) }
            stream.flush()
        }
        // The file now holds exactly these records and no tail, so the count is known.
        count = records.size.toLong()
        tailGarbage = false
    }

    /** Best-effort erasure. */
    fun burn(): Boolean { count = null; tailGarbage = false; return file.delete() }

    /** End offset of the frame at [pos], or null when it will not read whole. */
    private fun frameAt(bytes: ByteArray, pos: Int): Int? {
        if (bytes.size - pos < 4) return null
        // This decodes the big-endian header the same way DataOutputStream.writeInt encodes it.
        // For example, bytes 00 00 01 00 give a length of 256.
        val len = ((bytes[pos].toInt() and 0xff) shl 24) or
            ((bytes[pos + 1].toInt() and 0xff) shl 16) or
            ((bytes[pos + 2].toInt() and 0xff) shl 8) or
            (bytes[pos + 3].toInt() and 0xff)
        // a zero, negative or oversized length is corruption, not a torn tail
        if (len <= 0 || len > MAX_RECORD_BYTES) throw SealRefusal.Torn(role, java.io.IOException("record length $len"))
        // A body that runs past the file end is a torn tail. For example, with 10 bytes, pos 0 and
        // len 8, only 6 body bytes remain, so this returns null.
        if (bytes.size - pos - 4 < len) return null
        // For example, pos 0 and len 256 end at offset 260, where the next header starts.
        return pos + 4 + len
    }

    /** Trim a torn tail and count the intact records. */
    private fun scanAndTrim(): Long {
        val bytes = try {
            if (!file.isFile) return 0L
            file.readBytes()
        } catch (e: java.io.IOException) { throw SealRefusal.Io(role, e) }
        // an unsealed log is refused rather than having its plaintext trimmed
        // away as garbage
        if (bytes.isNotEmpty() && SealedBlob.looksUnsealed(bytes)) throw SealRefusal.Unsealed(role)
        var pos = 0
        var n = 0L
        while (pos < bytes.size) {
            // A corrupt length still throws here, so bytes after it are refused rather than
            // trimmed.
            val end = frameAt(bytes, pos) ?: break
            pos = end
            n++
        }
        // Being short of the end means frameAt found a torn frame. Truncating to pos keeps only
        // whole records.
        if (pos < bytes.size) {
            // a crash mid-append left unreadable bytes AFTER the last intact
            // record: trim them now, durably
            try {
                java.io.RandomAccessFile(file, "rw").use { raf ->
                    raf.setLength(pos.toLong())
                    raf.fd.sync()
                }
            } catch (e: java.io.IOException) { throw SealRefusal.Io(role, e) }
        }
        tailGarbage = false
        return n
    }

    companion object {
        /** Upper bound on a single sealed record, corruption guard. */
        const val MAX_RECORD_BYTES = 4 * 1024 * 1024
    }
}
