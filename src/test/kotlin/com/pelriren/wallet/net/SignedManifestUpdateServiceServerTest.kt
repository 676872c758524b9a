package com.pelriren.wallet.net

import com.pelriren.stubs.StandInServers
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the lane's manifest stand-in (stubs/servers), as the app reaches it. */
@RunWith(RobolectricTestRunner::class)
class SignedManifestUpdateServiceServerTest {
    private val manifest = File(StandInServers.updateDir, "update.json")

    @Test
    fun notPublishedThenAForgedManifestIsRefused() = runBlocking<Unit> {
        StandInServers.start()
        manifest.delete()
        assertEquals(UpdateVerdict.NotPublished, SignedManifestUpdateService(torEnabled = { false }).check())
        manifest.parentFile.mkdirs()
        manifest.writeText(
            """{"manifest":{"apk_sha256":"${"ab".repeat(32)}","apk_url":"https://lane.wallet.example/android/pelriren-9.apk",""" +
                """"min_supported_version_code":1,"signed_at":"2026-01-05T12:00:00Z","version_code":9,"version_name":"0.9.0"},""" +
                """"signature":"${"cd".repeat(64)}"}""",
        )
        try {
            val v = SignedManifestUpdateService(torEnabled = { false }).check()
            assertIs<ManifestVerdict.SignatureFailed>(assertIs<UpdateVerdict.Refused>(v).reason)
        } finally {
            manifest.delete()
        }
    }

    @Test
    fun hostDownIsUnreachable() = runBlocking<Unit> {
        StandInServers.stop()
        assertIs<UpdateVerdict.Unreachable>(SignedManifestUpdateService(torEnabled = { false }).check())
    }
}
