/*
 * Turns a throwable into a short label built only from its class name and appends that label to a
 * sentence, so the throwable's message text never reaches the output.
 */
package com.pelriren.wallet

/**
 * The simple class name of [t], kept to identifier characters (letters, digits, `_` and `.`)
 * and at most [MAX_CAUSE_CHARS] characters long. The throwable's message is never read.
 */
fun carriedCause(t: Throwable): String {
    // Keeps the part after the package, so com.x.Outer$Inner becomes Outer.Inner.
    val raw = t.javaClass.name.substringAfterLast('.').replace('$', '.')
    val identifier =
        buildString {
            for (ch in raw) {
                if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '_' || ch == '.') {
                    append(ch)
                }
            }
        }
    // Cap the length first, then drop leading and trailing dots.
    val carried = identifier.take(MAX_CAUSE_CHARS).trim('.')
    // A name reduced to nothing, such as one made only of dots, yields the fixed fallback.
    return carried.ifEmpty { FALLBACK_CAUSE }
}

/** [sentence] followed by the carried cause of [t] in parentheses. */
fun withCarriedCause(
    sentence: String,
    t: Throwable,
): String = "$sentence (${carriedCause(t)})"

/** Upper bound on the length of a carried cause. */
const val MAX_CAUSE_CHARS = 48

const val FALLBACK_CAUSE = "Error"
