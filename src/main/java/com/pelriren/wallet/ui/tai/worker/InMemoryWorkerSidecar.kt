package com.pelriren.wallet.ui.tai.worker

/** Sidecar that keeps its text in memory and counts successful saves. */
class InMemoryWorkerSidecar(initial: String? = null) : WorkerSidecar {
    var text: String? = initial
    var saves: Int = 0
        private set

    override fun load(): String? = text

    override fun save(text: String) {
        this.text = text
        saves++
    }

    /**
     * Leaves saves unchanged, and stands() is false until the next save.
     */
    override fun burn() {
        text = null
    }

    override fun stands(): Boolean = text != null
}
