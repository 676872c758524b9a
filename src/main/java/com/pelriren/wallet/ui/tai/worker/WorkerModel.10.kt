package com.pelriren.wallet.ui.tai.worker

class WorkerModel {
    companion object {
        /** Shared latch so only one run of the money steps is active at a time. */
        @Volatile
        private var moneyStepsInFlight = false

        /** Takes the latch; returns false when a run already holds it. */
        @Synchronized
        private fun beginMoneySteps(): Boolean {
            // The check and the set both run under the companion's lock, so two callers can never
            // both see false and both take the latch.
            if (moneyStepsInFlight) {
                return false
            }
            moneyStepsInFlight = true
            return true
        }

        @Synchronized
        private fun endMoneySteps() {
            // Only a caller that got true from beginMoneySteps should call this, or it would
            // release another run's latch.
            moneyStepsInFlight = false
        }

        /**
         * This clears the latch even while a run still holds it.
         */
        fun resetMoneyLatchForTesting() {
            moneyStepsInFlight = false
        }
    }

    private data class DrawnMarks(val usd: Double, val hireMsat: Long)

    /** States of opening the earning channel. */
    sealed interface EarningOpen {
        /** True while asking, waiting, or while a pending/opening state is still being polled. */
        val inFlight: Boolean
            get() = when (this) {
                // Idle, Open and every failure or refusal state count as not in flight.
                Asking, is Waiting -> true
                is Pending -> polling
                is Opening -> polling
                else -> false
            }

        data object Idle : EarningOpen
        data object Asking : EarningOpen
        data class Waiting(val windowSecs: Long, val localSat: Long, val pushSat: Long) : EarningOpen
        data class Pending(val txid: String, val polling: Boolean = true) : EarningOpen
        data class Opening(
            val txid: String,
            val confirmations: Long,
            val needed: Long,
            val polling: Boolean = true,
        ) : EarningOpen
        data class Open(val capacitySat: Long, val inboundSat: Long) : EarningOpen
        data class Refused(val code: String, val have: Long? = null, val need: Long? = null) : EarningOpen
        data object CompanionOutdated : EarningOpen
        data object UnknownAnswer : EarningOpen
        data object Expired : EarningOpen
        data object Rejected : EarningOpen
        data class Failed(val error: String?) : EarningOpen
        data object Forgotten : EarningOpen
        data object Unreachable : EarningOpen
    }
}
