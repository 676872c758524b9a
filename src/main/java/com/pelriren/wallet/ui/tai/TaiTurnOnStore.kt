package com.pelriren.wallet.ui.tai

/**
 * Turn-on-tai bootstrap handoff.
 *
 * Holds the bootstrap payload and, when present, its mint in process
 * memory only; nothing is persisted.
 */
internal object TaiTurnOnStore {
    /**
     * Each field is volatile on its own; save and clear write the two fields one after the other.
     */
    @Volatile
    private var bootstrap: String? = null

    @Volatile
    private var mint: TaiMintedBootstrap? = null

    /**
     * Both fields are replaced, so omitting mint clears any mint from an earlier save.
     */
    fun save(payload: String, mint: TaiMintedBootstrap? = null) {
        bootstrap = payload
        this.mint = mint
    }

    /** The stored bootstrap payload, if any; reading does not consume it. */
    fun load(): String? = bootstrap

    /** The stored mint, if any; reading does not consume it. */
    fun loadMint(): TaiMintedBootstrap? = mint

    /** Clears the stored payload and mint. */
    fun clear() {
        bootstrap = null
        mint = null
    }
}
