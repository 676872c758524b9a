/*
 * Splits a body into lines, trimming only carriage returns and spaces, not tabs, and drops lines
 * left empty. For example, " a\r\n\r\nb " yields a and b.
 */
package com.pelriren.wallet.ui.tai

object TaiWireFrameLines {
    fun split(body: String): List<String> = body.split('\n').mapNotNull { raw ->
        val trimmed = raw.trimWireSpace()
        trimmed.ifEmpty { null }
    }

    private fun String.trimWireSpace(): String {
        fun Char.isWire() = this == '\r' || this == ' '
        var start = 0
        while (start <= lastIndex && this[start].isWire()) start++
        var end = lastIndex
        // The end >= start guard lets an all-space line produce an empty substring instead of
        // crossing start.
        while (end >= start && this[end].isWire()) end--
        return substring(start, end + 1)
    }
}
