package com.pelriren.wallet.ui.tai

/**
 * Both flags false, the default, means nothing read back was distrusted.
 */
data class DigDeeperTorn(
    /** The pending slot could not be read back. */
    val pending: Boolean = false,
    /** The asked set could not be read back. */
    val asked: Boolean = false,
)
