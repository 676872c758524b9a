package com.pelriren.wallet.net

/**
 * An [UpdateService] for tests and offline work, like [FakeRateService].
 */
class FakeUpdateService(
    @Volatile
    var verdict: UpdateVerdict = UpdateVerdict.NotChecked,
) : UpdateService {

    /** How many times the check was consulted. */
    @Volatile
    var checks: Int = 0
        /**
         * Only calls to check() change the count.
         */
        private set

    /**
     * Reading the cached verdict does not count as a check.
     */
    override fun cached(): UpdateVerdict = verdict

    override suspend fun check(): UpdateVerdict {
        checks += 1
        return verdict
    }
}
