package com.pelriren.wallet.ui.tai.wire

/**
 * Shorthands that wrap a value or a refusal in NoiseResult.
 */
internal fun <T> ok(value: T): NoiseResult<T> = NoiseResult.Ok(value)

internal fun refuse(error: NoiseError): NoiseResult.Refused = NoiseResult.Refused(error)
