package com.pelriren.wallet.engine

/**
 * Groups an unsigned amount with commas, 3 digits from the right, the way
 * core does. Negative figures are refused.
 */
fun groupedLikeCore(n: Long): String {
    require(n >= 0) { "core groups unsigned figures only, got $n" }
    val plain = n.toString()
    // This sizes for the worst case of one comma per 3 digits, so the buffer never needs to grow.
    return buildString(plain.length + plain.length / 3) {
        plain.forEachIndexed { i, c ->
            // A separator lands above every 3rd digit counted from the
            // right, never before the leftmost group
            if (i > 0 && (plain.length - i) % 3 == 0) append(',')
            append(c)
        }
    }
}

/**
 * The canonical, versioned message a door is claimed with:
 * `pelriren-door:v1:<door>:<nodeId>:<extra>:<ts>`.
 */
fun canonicalDoorMessage(door: String, nodeId: String, extra: String, ts: Long): String =
    "pelriren-door:v1:$door:$nodeId:$extra:$ts"
