/*
 * Models a parsed markdown document as a closed set of block kinds, so any exhaustive `when` over
 * a block must handle each of these seven cases.
 */
package com.pelriren.money

sealed interface TaiMarkdownBlock {
    data class Paragraph(val text: String) : TaiMarkdownBlock
    data class Heading(val level: Int, val text: String) : TaiMarkdownBlock
    data class ListItem(val depth: Int, val marker: String, val text: String) : TaiMarkdownBlock
    data class Quote(val text: String) : TaiMarkdownBlock
    data class Code(val language: String?, val text: String, val terminated: Boolean) : TaiMarkdownBlock
    data class PlainFallback(val text: String) : TaiMarkdownBlock
    /**
     * Rule carries no content, so it is one shared object rather than a data class.
     */
    data object Rule : TaiMarkdownBlock
}
