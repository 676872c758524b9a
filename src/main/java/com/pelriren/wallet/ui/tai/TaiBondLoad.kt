package com.pelriren.wallet.ui.tai

/** What reading the stored bond found. */
sealed interface TaiBondLoad {
    data class Loaded(val link: TaiCompanionLink) : TaiBondLoad

    /** A bond is stored, and it is refused. */
    data class Refused(val refusal: TaiBondRefusal) : TaiBondLoad

    /** A stale stored bond that is refused. */
    data class RefusedV1(val stale: TaiStaleBond) : TaiBondLoad

    /**
     * Nothing is stored at all, unlike Refused, where a stored bond exists.
     */
    data object Absent : TaiBondLoad
}
