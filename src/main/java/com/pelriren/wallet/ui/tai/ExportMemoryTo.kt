package com.pelriren.wallet.ui.tai

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the memory profile as JSON to the chosen document; write failures propagate to the caller. */
internal suspend fun exportMemoryTo(model: TaiMemoryModel, context: Context, uri: Uri) {
    withContext(Dispatchers.IO) {
        // Serialising also runs on IO, and an exportJson failure propagates as well.
        val bytes = model.exportJson().toByteArray(Charsets.UTF_8)
        // A null stream skips the write silently.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
    }
}
