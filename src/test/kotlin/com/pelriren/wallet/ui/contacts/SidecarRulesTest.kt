/*
 * Checks FileSidecarStore on sealed/sidecar.bin under the app's files folder, sealed with a
 * keystore key for "regtest". The first test reads a plaintext sidecar.json, moves it into the
 * sealed file, and keeps keys the store does not know. The second test feeds in bad schemas and
 * expects a SidecarRefused with one of two sentences, and both files untouched. The third test
 * feeds contactRows a fixed payment history and snapshot to show how payments group under their
 * pinned codes and how rows are titled.
 */
package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.AppRule
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.persist.KeystoreSealedCacheKey
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import java.io.File
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sidecar's file: its schema, the move from the plaintext file, and how Connections groups from it. */
@RunWith(RobolectricTestRunner::class)
class SidecarRulesTest {
    /**
     * No setup block; the lazy properties below wait for the rule to supply app.context.
     */
    @get:Rule val app = AppRule()
    private val keys by lazy { KeystoreSealedCacheKey(app.context, "regtest") }
    private val sealed by lazy { File(app.context.filesDir, "sealed/sidecar.bin") }
    private val legacy by lazy { File(app.context.filesDir, "sidecar.json") }

    /**
     * Returns the SidecarRefused message, or null when the block completes; any other exception
     * propagates.
     */
    private fun refusal(block: suspend () -> Unit): String? = try {
        runBlocking { block() }; null
    } catch (e: SidecarRefused) {
        e.message
    }

    @Test
    fun thePlaintextFileMovesIntoTheSealedOneKeepingWhatItDoesNotKnow() = runBlocking {
        // "later" is a key the store does not read; it must survive the move.
        legacy.writeText("""{"schema":1,"notes":{"p1":"rent"},"names":{"c1":"Mira"},"counterparties":{"p1":"c1"},"later":{"x":1}}""")
        val store = FileSidecarStore(sealed, keys, legacy)
        assertEquals(SidecarSnapshot(mapOf("p1" to "rent"), mapOf("c1" to "Mira"), mapOf("p1" to "c1")), store.snapshot())
        // The first snapshot reads the legacy file and deletes it once moved.
        assertFalse(legacy.exists())
        // p1 already points at c1, so c2 is not stored; the blank "  " name removes c1's name; p2
        // gets a new note.
        store.rememberCounterparty("p1", "c2")
        store.rememberDisplayName("c1", "  ")
        store.rememberLocalNote("p2", "gift")
        val reread = FileSidecarStore(sealed, keys, legacy).snapshot()
        assertEquals(SidecarSnapshot(mapOf("p1" to "rent", "p2" to "gift"), emptyMap(), mapOf("p1" to "c1")), reread)
        // Opening the sealed file with the store's ROLE and key gives back JSON that still has
        // schema 1 and the unknown "later" object.
        val json = String(SealedFileStore(sealed, FileSidecarStore.ROLE, keys).read()!!)
        assertTrue(json, json.contains("\"schema\":1") && json.contains("\"later\":{\"x\":1}"))
        assertFalse(String(sealed.readBytes(), Charsets.ISO_8859_1).contains("gift"))
        store.erase()
        assertFalse(sealed.exists())
    }

    @Test
    fun aNewerOrMalformedSchemaIsRefusedAndTheFileLeftAsItWas() {
        // Schema 2 reads as newer. A string schema, a non-string note or text that is not JSON
        // reads as unreadable. In every case the legacy file keeps its text and no sealed file
        // appears.
        for ((text, sentence) in listOf(
            """{"schema":2,"notes":{}}""" to SIDECAR_NEWER_SCHEMA_SENTENCE,
            """{"schema":"1","notes":{}}""" to SIDECAR_UNREADABLE_SENTENCE,
            """{"schema":1,"notes":{"p":3}}""" to SIDECAR_UNREADABLE_SENTENCE,
            """not json""" to SIDECAR_UNREADABLE_SENTENCE,
        )) {
            legacy.writeText(text)
            assertEquals(sentence, refusal { FileSidecarStore(sealed, keys, legacy).snapshot() })
            assertEquals(text, legacy.readText())
            assertFalse(sealed.exists())
        }
        legacy.delete()
        // A sealed file that opens but holds schema 0 is refused even on a write; three raw bytes
        // that cannot be opened are refused on a read.
        SealedFileStore(sealed, FileSidecarStore.ROLE, keys).write("""{"schema":0}""".toByteArray())
        assertEquals(SIDECAR_UNREADABLE_SENTENCE, refusal { FileSidecarStore(sealed, keys).rememberLocalNote("p", "n") })
        sealed.writeBytes(byteArrayOf(1, 2, 3))
        assertEquals(SIDECAR_UNREADABLE_SENTENCE, refusal { FileSidecarStore(sealed, keys).snapshot() })
    }

    @Test
    fun connectionsGroupPaymentsByTheirPinnedCode() {
        fun pay(key: String, at: Long, inbound: Boolean = false, status: PaymentStatus = PaymentStatus.Succeeded) =
            Payment(key, inbound, status, 1_000_000, PaymentKind.Bolt11, at, null, null, null, null, null)
        // e has no pinned code and forms no row, and failed b still counts. The code row holds d
        // at 400 and b at 300. Alice's row ends at 200, so the code row comes first.
        val history = listOf(pay("a", 100), pay("b", 300, status = PaymentStatus.Failed), pay("c", 200), pay("d", 400, inbound = true), pay("e", 500))
        val snapshot = SidecarSnapshot(emptyMap(), mapOf("alice@pay.example" to "Alice"), mapOf("a" to "alice@pay.example", "b" to "lnbc1" + "q".repeat(60), "c" to "alice@pay.example", "d" to "lnbc1" + "q".repeat(60)))
        val rows = contactRows(history, snapshot, Locale.US, ZoneOffset.UTC)
        assertEquals(listOf("lnbc1" + "q".repeat(60), "alice@pay.example"), rows.map { it.counterpartyId })
        assertEquals(listOf("d", "b"), rows[0].payments.map { it.key })
        // An unnamed row's subtitle counts its payments; a named one gives the date of its latest
        // payment, here c at 200, in UTC.
        assertEquals("2 payments" to false, rows[0].subtitle to rows[0].named)
        assertEquals(Triple("Alice", true, "last paid Jan 1, 1970"), Triple(rows[1].title, rows[1].named, rows[1].subtitle))
        // With no name the title falls back to the code.
        assertEquals("bob@pay.example", counterpartyTitle("bob@pay.example", null))
    }
}
