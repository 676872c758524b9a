package com.pelriren.wallet.ui.tai

/**
 * The last outcome of a road, shown on the trust strip as a plain label. [ANSWERED] is the success
 * case; the others name how the last attempt failed.
 */
enum class TaiRoadVerdict {
    ANSWERED,
    /**
     * Every value except ANSWERED adds a failure suffix to the strip.
     */
    UNREACHABLE,
    NO_ANSWER_YET,
    BOND_REFUSED,
    BAD_REPLY,
}
