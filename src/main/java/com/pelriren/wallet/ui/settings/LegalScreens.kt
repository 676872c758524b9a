/*
 * Renders a LegalDoc's lightly marked-up text as Compose screens: a hub lists every LegalDoc entry
 * as a clickable row, and a document screen shows one document. Text flows through
 * legalParagraphs, then reflowLegalParagraph, then inlineBold. LegalDocScreen chooses a style for
 * each paragraph: a "## " subheading, a "**DRAFT" banner in its own color, or justified,
 * hyphenated body text. Reflow runs before bold markers are stripped, so a line ending in "**"
 * still controls where lines break.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** Text color of the "**DRAFT" banner paragraph. */
private val DraftBannerColor = Color(0xFFB26500)

/**
 * Paragraphs are separated by a blank line, so "A\n\n\n\nB" splits into "A", "", "B". The empty
 * block is then dropped, along with any "# " heading, so a document's own top heading never
 * renders; the screen shows doc.title instead.
 */
internal fun legalParagraphs(text: String): List<String> =
    text.split("\n\n")
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("# ") }

/** Joins wrapped lines into one, keeping list items and lines after a bold line on their own. */
internal fun reflowLegalParagraph(para: String): String {
    val lines = para.split("\n")
    val out = mutableListOf<String>()
    // Each line is trimmed first, so indented list markers are still recognized.
    for (l in lines) {
        val t = l.trim()
        when {
            t.startsWith("- ") || t.startsWith("* ") -> out.add(t)
            // The first line always opens a new output line.
            out.isEmpty() -> out.add(t)
            // Example: "**Scope**\nWe keep\nkeys" becomes "**Scope**\nWe keep keys". The bold line
            // stays on its own, and the wrapped lines below it are joined.
            out.last().endsWith("**") -> out.add(t)
            else -> out[out.size - 1] = out.last() + " " + t
        }
    }
    // Lines are rejoined with "\n", so list items and lines after bold lines still break in the
    // rendered Text.
    return out.joinToString("\n")
}

/** Renders text between pairs of "**" markers in [bold]. */
internal fun inlineBold(text: String, bold: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        // Chunks at odd indexes lie between markers. "a **b** c" splits into "a ", "b", " c", and
        // only "b" is bold. With an unmatched marker, everything after it is bold.
        text.split("**").forEachIndexed { i, chunk ->
            if (i % 2 == 1) {
                withStyle(bold) { append(chunk) }
            } else {
                append(chunk)
            }
        }
    }

@Composable
fun LegalHubScreen(onOpen: (LegalDoc) -> Unit) {
    // The whole list scrolls, so any number of LegalDoc entries fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows appear in enum declaration order. Padding comes after clickable, so the padded area
        // is also tappable.
        LegalDoc.entries.forEach { doc ->
            Text(
                text = doc.hubLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(doc) }
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
fun LegalDocScreen(doc: LegalDoc) {
    // The same bold style is passed to every paragraph.
    val boldSpan = SpanStyle(fontWeight = FontWeight.Bold)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            doc.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Branch order matters: "## " headings are tested before the banner. Headings skip reflow
        // and bold parsing, so "**" in a heading shows literally.
        legalParagraphs(doc.text).forEach { raw ->
            when {
                raw.startsWith("## ") -> {
                    val h = raw.removePrefix("## ")
                    Text(
                        h,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                // Only a paragraph that begins with this marker gets the banner color.
                raw.startsWith("**DRAFT") -> {
                    Text(
                        text = inlineBold(reflowLegalParagraph(raw), boldSpan),
                        color = DraftBannerColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    Text(
                        text = inlineBold(reflowLegalParagraph(raw), boldSpan),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(
                            textAlign = TextAlign.Justify,
                            hyphens = Hyphens.Auto,
                        ),
                    )
                }
            }
        }
    }
}
