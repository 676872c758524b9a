package com.pelriren.wallet.net

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The anti-rollback high-water mark persisted in a file as
 * `versionCode\nsignedAt\n`.
 */
class FileUpdateHighWater(
    private val file: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : UpdateHighWaterStore {

    override suspend fun read(): UpdateHighWater? = withContext(io) {
        try {
            val lines = file.readLines()
            // readLines drops the trailing empty line, so a complete mark is exactly two lines. A
            // missing or extra line reads as unset.
            if (lines.size != 2) return@withContext null
            // A non-numeric version code also reads as unset instead of throwing.
            val code = lines[0].toLongOrNull() ?: return@withContext null
            UpdateHighWater(code, lines[1])
        } catch (_: Throwable) {
            // unreadable ⇒ treat as unset
            null
        }
    }

    override suspend fun write(mark: UpdateHighWater) {
        withContext(io) {
            try {
                file.parentFile?.mkdirs()
                // Write then rename so a crash mid-write can't leave a torn file
                // that reads back as a lower watermark.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                // This is the same two-line, newline-terminated layout that read() expects.
                tmp.writeText("${mark.versionCode}\n${mark.signedAt}\n")
                if (!tmp.renameTo(file)) {
                    file.writeText("${mark.versionCode}\n${mark.signedAt}\n")
                    tmp.delete()
                }
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }
}
