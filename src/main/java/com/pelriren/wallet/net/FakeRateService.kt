package com.pelriren.wallet.net

import com.pelriren.money.BtcRates

/**
 * A [RateService] for tests and offline work. [table] is mutable so a test can start with no
 * rates and inject ones mid-run.
 */
class FakeRateService(
    @Volatile
    var table: BtcRates? = null,
) : RateService {

    /** How many times the read was consulted. */
    @Volatile
    var fetches: Int = 0
        /**
         * Only calls to rates() change the count.
         */
        private set

    /**
     * Does not count as a fetch.
     */
    override fun cachedRates(): BtcRates? = table

    override suspend fun rates(): BtcRates? {
        // Counts every call, including ones that return null.
        fetches += 1
        return table
    }
}
