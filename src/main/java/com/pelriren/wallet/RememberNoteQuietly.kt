package com.pelriren.wallet

import java.util.concurrent.CancellationException

// Remembers a local note as best effort: failures are dropped, cancellation still propagates.
internal suspend fun AppModel.rememberNoteQuietly(key: String, note: String) {
    try {
        sidecar.rememberLocalNote(key, note)
    } catch (cancelled: CancellationException) {
        // Rethrown first so the Exception catch below can't swallow coroutine cancellation.
        throw cancelled
    } catch (ignored: Exception) {
        // A failed note is dropped.
    }
}
