/*
 * Fetches a signed update manifest, verifies it against a fixed public key and a stored high-water
 * floor, and turns it into an update verdict. check() returns a verdict younger than FRESH_MILLIS
 * if there is one. Otherwise, under a mutex, it picks a Tor or direct route, dials on the io
 * dispatcher, verifies the body and raises the floor. Only then does it publish the verdict and
 * its time under a plain lock. cached() reads that same pair without fetching.
 */
package com.pelriren.wallet.net

import com.pelriren.wallet.carriedCause
import com.pelriren.wallet.engine.TorSocksDoorAuth

import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SignedManifestUpdateService(
    private val torEnabled: suspend () -> Boolean,
    private val torPort: () -> Int? = { AppProxy.torPort() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val dial: UpdateDial = HttpUpdateDial(),
    private val installedVersionCode: Long = 3L,
    private val publicKeyHex: String = "457c0b94efb468a6d2723d0b6723548f27d7e9e2e284f20a261b8785537b9d1d",
    private val highWater: UpdateHighWaterStore = InMemoryUpdateHighWater(),
    private val url: String = UpdateManifestCodec.MANIFEST_URL,
) : UpdateService {

    fun interface UpdateDial {
        fun get(url: URL, proxy: Proxy): String
    }

    // verified and checkedAtMillis are read and written together, always under lock, so readers
    // never see a verdict paired with another check's time.
    private var verified: UpdateVerdict? = null
    private val lock = Any()
    // Long.MIN_VALUE is only ever read while verified is null, so it never reaches the subtraction
    // in fresh().
    private var checkedAtMillis: Long = Long.MIN_VALUE
    private val inFlight = Mutex()

    override suspend fun check(): UpdateVerdict {
        fresh()?.let { return it }
        inFlight.withLock {
            // Checked again because another caller may have published a verdict while this one
            // waited on the mutex, so callers queued together share one fetch.
            fresh()?.let { return it }
            if (UpdateManifestCodec.isPlaceholderKey(publicKeyHex)) {
                return UpdateVerdict.Refused(ManifestVerdict.NoKey)
            }
            val route = rateFetchRoute(torEnabled(), torPort())
            if (route is RateRoute.Refused) return UpdateVerdict.TorRefused
            val target = URL(url)
            val proxy = AppProxy.forHost(target.host)
            // A Tor route needs a SOCKS proxy and standing door auth; without either the check is
            // refused instead of dialing.
            if (route is RateRoute.Tor && (proxy.type() != Proxy.Type.SOCKS ||
                    !com.pelriren.wallet.engine.TorSocksDoorAuth.standing())) {
                return UpdateVerdict.TorRefused
            }
            val body = try {
                withContext(io) { dial.get(target, proxy) }
            } catch (e: ManifestNotPublished) {
                return UpdateVerdict.NotPublished
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                return UpdateVerdict.Unreachable(carriedCause(t))
            }
            if (!isDocumentShaped(body)) return UpdateVerdict.NotPublished
            val floor = highWater.read()
            val manifest = when (val v = UpdateManifestCodec.verify(body, publicKeyHex, floor)) {
                is ManifestVerdict.Verified -> v.manifest
                is ManifestVerdict.Refused -> return UpdateVerdict.Refused(v)
            }
            val now = nowMillis()
            val result = judgeUpdate(manifest, installedVersionCode, now)
            // Advance the floor before publishing the verdict; a failed floor
            // write leaves the verdict unpublished.
            if (floor == null || floor.versionCode < manifest.versionCode ||
                (floor.versionCode == manifest.versionCode && floor.signedAt < manifest.signedAt)
            ) {
                // Written only when the manifest is newer: with a floor of (5, 100), a manifest of
                // (5, 200) raises it, while (5, 100) leaves it unchanged.
                highWater.write(UpdateHighWater(manifest.versionCode, manifest.signedAt))
            }
            synchronized(lock) {
                verified = result
                checkedAtMillis = now
            }
            return result
        }
    }

    override fun cached(): UpdateVerdict = synchronized(lock) {
        val v = verified ?: return UpdateVerdict.NotChecked
        // Served only within MAX_SERVABLE_AGE_MILLIS of the last check.
        if (isServable(checkedAtMillis, nowMillis())) v else UpdateVerdict.NotChecked
    }

    private fun fresh(): UpdateVerdict? = synchronized(lock) {
        val v = verified ?: return null
        // If checked at minute 0, the verdict is reused at minute 14 but refetched at minute 15.
        if (nowMillis() - checkedAtMillis < FRESH_MILLIS) v else null
    }

    companion object {
        const val FRESH_MILLIS = 15 * 60_000L

        // How long a checked verdict stays servable from cached().
        const val MAX_SERVABLE_AGE_MILLIS = 24 * 60 * 60_000L

        /**
         * If checked at hour 80, the verdict is still servable at hour 100, since 80 is at least
         * 100 − 24 = 76.
         */
        fun isServable(checkedAtMillis: Long, nowMillis: Long): Boolean =
            checkedAtMillis >= nowMillis - MAX_SERVABLE_AGE_MILLIS

        fun isDocumentShaped(body: String): Boolean =
            body.trimStart().startsWith("{")
    }
}
