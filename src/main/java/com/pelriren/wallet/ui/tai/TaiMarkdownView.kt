/*
 * Turns markdown source into a column of Compose text elements. TaiMarkdownText asks TaiMarkdown
 * for a list of blocks, DrawBlock chooses a layout for each block kind, and inline turns a block's
 * text into an AnnotatedString built from the runs that TaiMarkdown.inlineRuns returns. spanStyle
 * maps each run's flags to a SpanStyle, and underlined adds an underline on top of whatever
 * decoration a link run already has. Parsing and string building sit inside remember, so they run
 * again only when the source, the streaming flag or the theme colours they use change.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelriren.money.TaiInlineRun
import com.pelriren.money.TaiMarkdown
import com.pelriren.money.TaiMarkdownBlock

/**
 * Renders Tai's answer as markdown blocks (headings, paragraphs, list items, code, quotes,
 * rules, and a plain fallback for text too long to format).
 *
 * While streaming, the not-yet-complete tail of the source is shown as a single paragraph
 * after the blocks parsed from the settled part.
 */
@Composable
fun TaiMarkdownText(source: String, modifier: Modifier = Modifier, streaming: Boolean = false) {
    // Keyed on streaming as well as source, so when streaming turns false the same source is
    // parsed again whole, without the split.
    val blocks = remember(source, streaming) {
        // A null split parses the whole source as blocks. Otherwise first is parsed and second is
        // appended unparsed as one extra Paragraph.
        val tail = if (streaming) TaiMarkdown.streamingSplit(source) else null
        if (tail == null) TaiMarkdown.blocks(source)
        else TaiMarkdown.blocks(tail.first) + TaiMarkdownBlock.Paragraph(tail.second)
    }
    // Blocks are 8dp apart, while the parts inside a code or fallback block are 4dp apart.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { DrawBlock(it) }
    }
}

@Composable
private fun DrawBlock(block: TaiMarkdownBlock) {
    // Rule has no is check because it is a single object matched by equality, and each other kind
    // carries its own fields.
    when (block) {
        is TaiMarkdownBlock.Heading -> Text(
            inline(block.text),
            // Screen-reader users get the structure, not just the styling.
            Modifier.fillMaxWidth().padding(top = 2.dp).semantics { heading() },
            style = headingStyle(block.level),
        )
        is TaiMarkdownBlock.Paragraph -> Text(
            inline(block.text), Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium,
        )
        is TaiMarkdownBlock.ListItem -> Row(
            Modifier.fillMaxWidth().padding(start = (12 * block.depth).dp),
        ) {
            // The row is indented 12dp per depth level, so depth 2 starts 24dp in. Marker and text
            // both align by baseline, so the marker sits level with the first line of the text.
            Text(block.marker, Modifier.alignByBaseline().padding(end = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // weight(1f) gives the text all the width the marker leaves, so long items wrap beside
            // the marker rather than under it.
            Text(inline(block.text), Modifier.weight(1f).alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium)
        }
        is TaiMarkdownBlock.Code -> Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                    RoundedCornerShape(8.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The value is copied to a local so that isNullOrEmpty can smart-cast it to non-null
            // for the Text call below.
            val language = block.language
            // The language label is left out when the language is null or empty.
            if (!language.isNullOrEmpty()) {
                Text(language, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                block.text, Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            // A code block whose fence never closed gets an orange notice under its text.
            if (!block.terminated) {
                Text("unterminated code block — shown as it arrived",
                    style = MaterialTheme.typography.labelSmall, color = NoticeOrangeMarkdown)
            }
        }
        is TaiMarkdownBlock.Quote -> Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        ) {
            // The Row's IntrinsicSize.Min height lets fillMaxHeight stretch this 3dp bar to the
            // height of the quoted text.
            Box(Modifier.width(3.dp).fillMaxHeight()
                .background(MaterialTheme.colorScheme.onSurfaceVariant, RoundedCornerShape(1.dp)))
            Text(inline(block.text), Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TaiMarkdownBlock.Rule -> HorizontalDivider()
        is TaiMarkdownBlock.PlainFallback -> Column(
            Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Fallback text is shown raw, with no inline parsing and no block styling.
            Text(block.text, Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium)
            Text("This answer was too long to format — every word of it is above, unstyled.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    // Levels 1 to 3 map to title styles; any other level, including 4 or above, 0 or negative,
    // gets semi-bold body text.
    1 -> MaterialTheme.typography.titleLarge
    2 -> MaterialTheme.typography.titleMedium
    3 -> MaterialTheme.typography.titleSmall
    else -> MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
}

@Composable
private fun inline(s: String): AnnotatedString {
    val cs = MaterialTheme.colorScheme
    // Runs are cached on the string alone, and the AnnotatedString is rebuilt when the runs or
    // either colour it uses changes.
    val runs = remember(s) { TaiMarkdown.inlineRuns(s) }
    return remember(runs, cs.primary, cs.surfaceVariant) {
        buildAnnotatedString {
            for (run in runs) {
                // Code runs get surfaceVariant at 60% alpha, the same tint used behind code
                // blocks.
                val span = spanStyle(run, cs.surfaceVariant.copy(alpha = 0.6f))
                val url = run.linkUrl
                // The link style starts from the run's span, so bold, italic, code and
                // strike-through stay, and it adds the primary colour and an underline.
                if (url != null) {
                    // Links are drawn in the primary colour and underlined.
                    withLink(LinkAnnotation.Url(url, TextLinkStyles(
                        style = span.copy(color = cs.primary,
                            textDecoration = span.textDecoration.underlined())))) {
                        append(run.text)
                    }
                } else {
                    withStyle(span) { append(run.text) }
                }
            }
        }
    }
}

/**
 * With no decoration the result is Underline alone; a strike-through run becomes strike-through
 * plus underline.
 */
private fun TextDecoration?.underlined(): TextDecoration =
    this?.let { TextDecoration.combine(listOf(it, TextDecoration.Underline)) }
        ?: TextDecoration.Underline

/**
 * Each flag sets one field on its own. A false flag leaves the field null or Unspecified, so the
 * Text's style applies there.
 */
private fun spanStyle(r: TaiInlineRun, codeBg: Color) = SpanStyle(
    fontWeight = if (r.bold) FontWeight.SemiBold else null,
    fontStyle = if (r.italic) FontStyle.Italic else null,
    fontFamily = if (r.code) FontFamily.Monospace else null,
    background = if (r.code) codeBg else Color.Unspecified,
    textDecoration = if (r.strike) TextDecoration.LineThrough else null,
)

// Orange for the unterminated-code-block notice; held locally so this file takes no theme
// dependency beyond MaterialTheme colours.
private val NoticeOrangeMarkdown = Color(0xFFE8710A)
