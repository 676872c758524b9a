package com.pelriren.money

const val LRI = "\u2066" // LEFT-TO-RIGHT ISOLATE

const val RLI = "\u2067" // RIGHT-TO-LEFT ISOLATE

const val FSI = "\u2068" // FIRST STRONG ISOLATE

const val PDI = "\u2069" // POP DIRECTIONAL ISOLATE

const val LRE = "\u202A" // LEFT-TO-RIGHT EMBEDDING

const val RLE = "\u202B" // RIGHT-TO-LEFT EMBEDDING

const val PDF = "\u202C" // POP DIRECTIONAL FORMATTING

const val LRO = "\u202D" // LEFT-TO-RIGHT OVERRIDE

const val RLO = "\u202E" // RIGHT-TO-LEFT OVERRIDE

/**
 * Wrap [s] in an LTR isolate so it renders left-to-right inside RTL text.
 * Idempotent: an already-complete LTR isolate is returned unchanged,
 * so a string can never be double-isolated.
 */
fun ltrIsolate(s: String): String =
    if (s.isEmpty()) s
    else if (s.startsWith(LRI) && s.endsWith(PDI) && isolatesBalanced(s)) s
    else "$LRI$s$PDI"

/** Every directional control character [stripDirectionalControls] strips. */
val DIRECTIONAL_CONTROLS: List<String> = listOf(
    "\u202A", "\u202B", "\u202C", "\u202D", "\u202E", // LRE RLE PDF LRO RLO
    LRI, RLI, FSI, PDI, // the isolates (also stripped so the wrap is ours alone)
)

/**
 * Each control is a single UTF-16 char, so it[0] is the whole control and a per-char test matches
 * the string containment check.
 */
private val DIRECTIONAL_CONTROL_CHARS: Set<Char> =
    DIRECTIONAL_CONTROLS.map { it[0] }.toSet()

/**
 * Isolate [label] from the run it is embedded in, by its first strong character.
 * Strips [stripDirectionalControls] then wraps FSI … PDI. Empty stays empty (no stray controls on
 * an absent name).
 */
fun firstStrongIsolate(label: String): String {
    if (label.isEmpty()) return label
    val stripped = stripDirectionalControls(label)
    // A label made only of directional controls ends up empty and gets no FSI … PDI wrap.
    return if (stripped.isEmpty()) "" else "$FSI$stripped$PDI"
}

/** Removes every directional control character, isolates included. */
fun stripDirectionalControls(s: String): String =
    if (DIRECTIONAL_CONTROLS.none { s.contains(it) }) s
    else buildString {
        for (c in s) if (c !in DIRECTIONAL_CONTROL_CHARS) append(c)
    }

/**
 * Remove every Bidi isolate mark (LRI/RLI/FSI/PDI).
 */
fun stripIsolates(s: String): String =
    s.replace(LRI, "").replace(RLI, "").replace(FSI, "").replace(PDI, "")

fun isolatesBalanced(s: String): Boolean {
    var depth = 0
    for (c in s) {
        when (c) {
            '\u2066', '\u2067', '\u2068' -> depth++ // LRI/RLI/FSI open
            '\u2069' -> if (--depth < 0) return false // PDI closes
        }
    }
    return depth == 0
}

/**
 * An amount with an explicit sign — `+100` / `-50` — wrapped as one LTR
 * isolate so the sign stays beside the number in RTL text.
 */
fun signedAmount(sign: String, number: String): String =
    ltrIsolate("$sign$number")
