package com.pelriren.wallet.ui.tai

/** In-memory [TaiFactStore] for the JVM. Nothing survives the process. Tests inject a [loadRefusal] to
 *  model the read-refusal verdicts. */
internal class InMemoryTaiFactStore(
    seed: List<TaiFact> = emptyList(),
) : TaiFactStore {

    var facts: List<TaiFact> = seed
        private set

    /** When non-null, [load] refuses with this reason instead of reading [facts]. */
    var loadRefusal: TaiFactRefusal? = null

    /** When non-null, [save] refuses with this reason and writes nothing. */
    var saveRefusal: TaiFactRefusal? = null

    var saves = 0
        private set

    var burns = 0
        private set

    /** The verdict [burnAll] will report. [burnAll] always empties [facts] regardless. */
    var burnVerdict = true

    override suspend fun load(): TaiFactLoad {
        // A refusal returns before facts is read and leaves it unchanged.
        loadRefusal?.let { return TaiFactLoad.Refused(it) }
        return TaiFactLoad.Loaded(facts)
    }

    override suspend fun save(facts: List<TaiFact>): TaiFactRefusal? {
        // A refused save returns before counting, so saves counts only accepted writes.
        saveRefusal?.let { return it }
        saves++
        this.facts = facts
        return null
    }

    override suspend fun burnAll(): Boolean {
        // Counting and emptying happen unconditionally. burnVerdict only changes the reported
        // result, so a false verdict still leaves facts empty.
        burns++
        facts = emptyList()
        return burnVerdict
    }
}
