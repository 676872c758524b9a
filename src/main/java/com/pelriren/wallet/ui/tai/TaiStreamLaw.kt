package com.pelriren.wallet.ui.tai

/**
 * The stream contract's single authority. A companion streams the reply only if
 * it declares a `stream_contract` version this wallet understands; every consumer
 * asks this object instead of comparing a number inline.
 *
 * Unknown or absent versions decline — structural, not defaulted.
 */
object TaiStreamLaw {

    /** The sole stream-contract version this wallet may stream against. */
    const val STREAM_CONTRACT_VERSION = 2

    /** The declared version if this wallet understands it, else null. Both "absent"
     *  and "a version I do not know" collapse to null on purpose. */
    fun declaredStreamContract(version: Int?): Int? =
        version?.takeIf { it == STREAM_CONTRACT_VERSION }

    /** Whether a streamed turn may be held against this companion. */
    fun streamingDeclared(link: TaiCompanionLink): Boolean =
        declaredStreamContract(link.streamContract) != null
}
