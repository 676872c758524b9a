package com.pelriren.wallet.ui.tai

/**
 * Files a dispute for one turn with the given bond through the companion behind [TaiCompanionLink].
 */
interface DisputeTapFiler {

    suspend fun file(turnId: String, bondSats: Long, link: TaiCompanionLink): Verdict

    companion object {
        /** A filer with no companion behind it: every filing answers [Verdict.NoDoor]. */
        val None: DisputeTapFiler = object : DisputeTapFiler {
            // All arguments are ignored, so this filer never files anything.
            override suspend fun file(turnId: String, bondSats: Long, link: TaiCompanionLink): Verdict =
                Verdict.NoDoor
        }
    }

    /** The result of a filing attempt. */
    sealed interface Verdict {
        /** The filing landed. */
        data object Filed : Verdict

        /** No companion behind this binding can file one. */
        data object NoDoor : Verdict

        /** The filing was refused; [sentence] is the text to show. */
        data class Refused(val sentence: String) : Verdict

        /**
         * Unlike Refused, this carries no text, so the caller supplies its own wording.
         */
        data object Unreachable : Verdict
    }
}
