package com.pelriren.wallet.ui.send

import com.pelriren.wallet.withCarriedCause

/** Publishes a fixed copy line, carrying [e] as its cause. */
suspend fun publishDecodeError(model: ConfirmModel, e: Exception) {
    // The shown line never varies with e; e travels only as its cause.
    model._decodeError.value = withCarriedCause("that doesn't read as a valid invoice — copy it again, whole", e)
}
