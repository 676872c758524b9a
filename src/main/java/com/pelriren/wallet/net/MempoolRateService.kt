package com.pelriren.wallet.net

import com.pelriren.money.BtcRates
import com.pelriren.wallet.engine.TorSocksDoorAuth
import java.net.Proxy
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The live BTC price table from `mempool.space/api/v1/prices`.
 *
 * A table younger than [FRESH_MILLIS] is returned without a fetch; a retained table is served by
 * [cachedRates] only while it is no older than [MAX_SERVABLE_AGE_MILLIS]. Only one fetch runs at a
 * time ([inFlight]); a refused route, a failed dial or an unparseable body falls back to
 * [cachedRates].
 */
public class MempoolRateService(
    private val torEnabled: suspend () -> Boolean,
    private val torPort: () -> Int? = { AppProxy.torPort() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val dial: RateDial = HttpRateDial(),
) : RateService {
    /**
     * The blocking fetch: returns the body of [url] fetched through [proxy], or throws on failure.
     */
    public fun interface RateDial {
        public fun get(
            url: URL,
            proxy: Proxy,
        ): String
    }

    // Serialises fetches so concurrent callers share one dial instead of each hitting the feed.
    private val inFlight = Mutex()
    // Guards cached and fetchedAtMillis; cachedRates does not suspend, so it cannot take the
    // Mutex.
    private val lock = Any()
    private var cached: BtcRates? = null
    // Long.MIN_VALUE only while cached is null; readers check cached first, so no age subtraction
    // overflows.
    private var fetchedAtMillis: Long = Long.MIN_VALUE

    override suspend fun rates(): BtcRates? {
        // The fast path skips the mutex while the retained table is still fresh.
        fresh()?.let { return it }
        return inFlight.withLock {
            // Another caller may have landed a table while this one waited for the lock.
            fresh()?.let { return@withLock it }
            val route = rateFetchRoute(torEnabled(), torPort())
            if (route is RateRoute.Refused) return@withLock cachedRates()
            val url = URL(PRICES_URL)
            val proxy = AppProxy.forHost(url.host)
            // On the Tor route only the SOCKS door is acceptable; otherwise keep the cache.
            if (route is RateRoute.Tor && proxy.type() != Proxy.Type.SOCKS) return@withLock cachedRates()
            // On the Tor route the SOCKS door must also be standing; otherwise keep the cache.
            if (route is RateRoute.Tor && !TorSocksDoorAuth.standing()) return@withLock cachedRates()
            // The blocking dial runs on [io], off the caller's thread.
            val body =
                try {
                    withContext(io) { dial.get(url, proxy) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled caller is not answered with the
                    // cache.
                    throw e
                } catch (e: Throwable) {
                    return@withLock cachedRates()
                }
            // The fallback date is in seconds: 125_999 ms becomes 125 s.
            val parsed = parseRateTable(body, nowMillis() / 1000) ?: return@withLock cachedRates()
            // Table and timestamp change together so no reader pairs a new table with an old time;
            // the age counts from landing, not from the request.
            synchronized(lock) {
                cached = parsed
                fetchedAtMillis = nowMillis()
            }
            parsed
        }
    }

    public override fun cachedRates(): BtcRates? =
        synchronized(lock) {
            val pairs = cached ?: return null
            // A table older than [MAX_SERVABLE_AGE_MILLIS] is no longer served.
            if (!isServable(fetchedAtMillis = fetchedAtMillis, nowMillis = nowMillis())) return null
            pairs
        }

    /** The retained table if it was fetched less than [FRESH_MILLIS] ago, else null. */
    private fun fresh(): BtcRates? =
        synchronized(lock) {
            val pairs = cached ?: return null
            // Fetched at 0: fresh up to 59_999, refetched from 60_000.
            if (nowMillis() - fetchedAtMillis >= FRESH_MILLIS) null else pairs
        }

    public companion object {
        public const val PRICES_URL: String = "https://mempool.space/api/v1/prices"

        /** How long a fetched table is reused without a new fetch. */
        public const val FRESH_MILLIS: Long = 60_000

        /** How old a fetched table may get before [cachedRates] stops serving it (30 minutes). */
        public const val MAX_SERVABLE_AGE_MILLIS: Long = 30 * 60_000L

        /**
         * Turns one fetched body into a rate table: every numeric, non-string entry becomes a rate,
         * except `time`, which dates the table. Without a `time`, [nowSeconds] dates it. Returns
         * null when the body is not a JSON object.
         */
        public fun parseRateTable(
            body: String,
            nowSeconds: Long,
        ): BtcRates? {
            val root: JsonObject =
                try {
                    Json.parseToJsonElement(body).jsonObject
                } catch (e: Throwable) {
                    return null
                }
            val pairs = HashMap<String, Double>()
            var asOf: Long? = null
            root.forEach { (key, value) ->
                val prim = value as? JsonPrimitive ?: return@forEach
                // A quoted number is skipped rather than read as a rate, and so is a quoted time.
                if (prim.isString) return@forEach
                if (key == "time") {
                    // A fractional time gives null here, so nowSeconds dates the table.
                    asOf = prim.longOrNull
                    return@forEach
                }
                // true, false and null have no double value and are dropped.
                prim.doubleOrNull?.let { pairs[key] = it }
            }
            return BtcRates(pairs, asOf ?: nowSeconds)
        }

        /** Whether a table fetched at [fetchedAtMillis] is still within [MAX_SERVABLE_AGE_MILLIS]. */
        public fun isServable(
            fetchedAtMillis: Long,
            nowMillis: Long,
        ): Boolean = fetchedAtMillis >= nowMillis - MAX_SERVABLE_AGE_MILLIS
    }
}
