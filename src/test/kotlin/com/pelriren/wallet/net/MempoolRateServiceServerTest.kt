package com.pelriren.wallet.net

import com.pelriren.stubs.StandInServers
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rate service against mempool.space's stand-in (stubs/servers), as the app reaches it. */
@RunWith(RobolectricTestRunner::class)
class MempoolRateServiceServerTest {
    @Test
    fun readsTheFiatRateFromTheFeed() = runBlocking {
        StandInServers.start()
        val usd = Json.parseToJsonElement(File(System.getProperty("pelriren.standins.prices")).readText())
            .jsonObject["USD"]!!.jsonPrimitive.double
        val rates = MempoolRateService(torEnabled = { false }).rates()!!
        assertEquals(usd, rates.perBtc["USD"])
        assertTrue(System.currentTimeMillis() / 1000 - rates.timeEpochSeconds in 0..60)
    }

    @Test
    fun feedDownGivesNoRates() = runBlocking {
        StandInServers.stop()
        assertNull(MempoolRateService(torEnabled = { false }).rates())
    }
}
