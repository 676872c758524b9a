package com.pelriren.wallet.net

/** In-memory [UpdateHighWaterStore] — never loses or gains state except by explicit assignment. */
class InMemoryUpdateHighWater(@Volatile var mark: UpdateHighWater? = null) : UpdateHighWaterStore {
    override suspend fun read(): UpdateHighWater? = mark
    override suspend fun write(mark: UpdateHighWater) {
        this.mark = mark
    }
}
