/*
 * Keeps the op book as a plain list so tests can inspect lines, count appends and force append or
 * replace failures.
 */
package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/**
 * In-memory [OpBookStore] for tests; [failAppends] and [failReplace]
 * make the corresponding writes throw.
 */
class InMemoryOpBookStore : OpBookStore {
    val lines: MutableList<String> = mutableListOf()
    var failAppends = false
    var failReplace = false
    var appends: Int = 0
        private set

    override fun readLines(): List<String> = lines.toList()

    override fun append(line: String) {
        // A refused append leaves both lines and the appends count unchanged.
        if (failAppends) throw IOException("append refused (test)")
        lines.add(line)
        appends++
    }

    override fun replaceAll(lines: List<String>) {
        if (failReplace) throw IOException("replace refused (test)")
        this.lines.clear()
        this.lines.addAll(lines)
    }

    /**
     * Returns whether anything was cleared, so burning an empty store gives false.
     */
    override fun burn(): Boolean {
        val had = lines.isNotEmpty()
        lines.clear()
        return had
    }
}
