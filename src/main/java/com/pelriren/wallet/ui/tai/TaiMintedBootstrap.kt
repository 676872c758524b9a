package com.pelriren.wallet.ui.tai

/// The result of a bootstrap: the endpoint to persist.
class TaiMintedBootstrap(
    val endpoint: String,
) {
    /**
     * Only the endpoint is printed.
     */
    override fun toString(): String = "TaiMintedBootstrap($endpoint)"  // only the endpoint
    /**
     * Equality and hashCode both rest on the endpoint alone, so they stay consistent.
     */
    override fun equals(other: Any?): Boolean = other is TaiMintedBootstrap && other.endpoint == endpoint
    override fun hashCode(): Int = endpoint.hashCode()
}
