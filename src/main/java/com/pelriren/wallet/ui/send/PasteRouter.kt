package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.AddressVerdict
import java.util.Locale
import kotlin.math.roundToLong

private val LN_PREFIXES = listOf("lnbc", "lnurl", "lno", "lntb", "lnbcrt")

/** Refusal copy for an on-chain address verdict; null when the address is usable. */
fun onchainRefusal(fromBip21: Boolean, verdict: AddressVerdict): String? = when (verdict) {
    AddressVerdict.Valid -> null
    AddressVerdict.WrongNetwork -> if (fromBip21) SendCopy.BIP21_WRONG_NETWORK else SendCopy.BARE_WRONG_NETWORK
    AddressVerdict.Unreadable -> if (fromBip21) SendCopy.BIP21_UNREADABLE else SendCopy.BARE_UNREADABLE
}

/** The single chokepoint: classify ANY pasted/scanned string into exactly one Send route.
 *  Pure — `isOwnOffer` is injected. */
fun routePaste(raw: String, isOwnOffer: (String) -> Boolean = { false }): PasteRoute {
    val s = cleaned(raw)
    if (s.isEmpty()) return PasteRoute.Empty

    // A `lightning:` scheme prefix is stripped case-insensitively. A fully UPPERCASE payload
    // that starts with a known lightning prefix is canonicalised to lowercase; any other
    // casing is left untouched so mixed-case forms (e.g. a Lightning-Address name) keep
    // their content.
    val isScheme = s.lowercase().startsWith("lightning:")
    // 10 is the length of `lightning:`.
    var body = if (isScheme) s.substring(10) else s
    // An all-uppercase string with a lightning prefix is safe to lowercase; a mixed-case one is
    // left alone.
    if (body.uppercase() == body && LN_PREFIXES.any { body.lowercase().startsWith(it) }) {
        body = body.lowercase()
    }
    val lower = body.lowercase()

    // BIP-21 is tried first. When a `lightning=` value is present, it wins and any on-chain
    // address in the same link is ignored.
    parseBip21(body)?.let { b ->
        b.lightning?.let { ln ->
            // A code inside the lightning= param is classified as an Offer, not an Invoice.
            if (ln.lowercase().startsWith("lno1")) return routeOffer(isOwnOffer, ln)
            return PasteRoute.Invoice(ln)
        }
        // With no lightning value and no usable address (e.g. `bitcoin:?amount=1`), the link is
        // refused as empty.
        b.address?.let { if (it.isNotEmpty()) return PasteRoute.OnchainCandidate(it, b.amountSats, fromBip21 = true) }
        return PasteRoute.Refused(SendCopy.BIP21_EMPTY)
    }
    // lnurl-withdraw link — claiming it RECEIVES (pulls in), never pays. Sync, no I/O.
    withdrawUrl(body)?.let { return PasteRoute.Withdraw(it) }
    // Offers and names are checked before the generic `ln` test, since `lno1…` or a name like
    // `lnbits@…` would otherwise become an Invoice.
    if (lower.startsWith("lno1")) return routeOffer(isOwnOffer, body)
    parseLightningAddress(body)?.let { return it }
    if (lower.startsWith("ln")) return PasteRoute.Invoice(body)
    // Anything left is passed on unvalidated; network and readability are judged later, through
    // `onchainRefusal`.
    return PasteRoute.OnchainCandidate(body, null, fromBip21 = false)
}

private fun routeOffer(isOwnOffer: (String) -> Boolean, code: String): PasteRoute =
    if (isOwnOffer(code)) PasteRoute.Refused(SendCopy.OWN_OFFER) else PasteRoute.Offer(code)

/** Drop whitespace, space chars AND format chars (e.g. zero-width U+200B–U+200D, U+FEFF) —
 *  invisible chars that often ride along in a pasted string. Code-point safe. */
fun cleaned(raw: String): String {
    val sb = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val cp = raw.codePointAt(i)
        if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) &&
            Character.getType(cp) != Character.FORMAT.toInt()) sb.appendCodePoint(cp)
        i += Character.charCount(cp)
    }
    return sb.toString()
}

/** BIP-21 `bitcoin:<addr>?lightning=…&amount=<btc>`, scheme case-insensitive. The BTC
 *  amount is converted to integer sats, rounded to the nearest sat. */
fun parseBip21(input: String): Bip21Uri? {
    if (!input.lowercase().startsWith("bitcoin:")) return null
    val rest = input.substring(8)
    val q = rest.indexOf('?')
    val address = if (q >= 0) rest.substring(0, q) else rest
    var lightning: String? = null; var sats: Long? = null
    if (q >= 0) rest.substring(q + 1).split("&").forEach { kv ->
        val p = kv.split("=", limit = 2).filter { it.isNotEmpty() }
        if (p.size != 2) return@forEach
        when (p[0].lowercase()) {
            "lightning" -> lightning = p[1]
            "amount" -> p[1].toDoubleOrNull()?.let { v ->
                // A non-finite or above-21M-BTC amount is treated as absent rather than
                // reaching `roundToLong()`, which would throw on a non-finite value.
                if (v > 0) {
                    // 0.001 BTC × 1e8 = 100000 sats. The 2.1e15 cap equals 21,000,000 BTC in sats.
                    val satsValue = v * 1e8
                    if (satsValue.isFinite() && satsValue <= 2.1e15) sats = satsValue.roundToLong()
                }
            }
        }
    }
    // `bitcoin:?lightning=…` gives a null address, not an empty one.
    return Bip21Uri(address.ifEmpty { null }, lightning, sats)
}

/** Lightning Address: exactly two non-empty `@`-parts, domain containing a dot, NO whitespace
 *  anywhere, zero `/ ? # % \`. Fullwidth `＠` is not treated as a separator. */
fun parseLightningAddress(input: String): PasteRoute.LnAddress? {
    val s = if (input.startsWith("₿")) input.substring(1) else input // U+20BF optional prefix
    val parts = s.split("@").filter { it.isNotEmpty() }
    if (parts.size != 2 || s.count { it == '@' } != 1) return null; if (!parts[1].contains(".")) return null
    if (s.any { it.isWhitespace() }) return null
    if (s.any { it in "/?#%\\" }) return null
    return PasteRoute.LnAddress(parts[0].lowercase(), parts[1].lowercase())
}

// ── LNURL-WITHDRAW ──────────────────────────────────────────────────────────────────────────
// Intake only: decode a withdraw link to its https callback.

private val LNURL_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
private fun bech32Polymod(values: IntArray): Long {
    val gen = longArrayOf(0x3B6A57B2L, 0x26508E6DL, 0x1EA119FAL, 0x3D4233DDL, 0x2A1462B3L)
    var chk = 1L
    for (v in values) {
        val top = chk shr 25; chk = ((chk and 0x1FFFFFF) shl 5) xor v.toLong()
        for (i in 0..4) if (((top shr i) and 1) == 1L) chk = chk xor gen[i]
    }
    return chk
}
private fun bech32HrpExpand(hrp: String): IntArray {
    val out = IntArray(hrp.length * 2 + 1)
    for (i in hrp.indices) { out[i] = hrp[i].code shr 5; out[i + hrp.length + 1] = hrp[i].code and 31 }
    return out
}

/** Bech32 (6-char checksum, NOT bech32m) decode of an `lnurl…` string to its underlying URL
 *  (5→8 bit regroup). Pure; null on any malformed/mixed-case/bad-checksum input. */
fun lnurlDecode(input: String): String? {
    // Bech32 forbids mixed case, so only all-lower or all-upper input is accepted.
    val raw = if (input == input.lowercase()) input.lowercase()
    else if (input == input.uppercase()) input.lowercase() // accept all-uppercase
    else return null
    if (!raw.startsWith("lnurl")) return null
    // The data charset has no `1`, so the last `1` is the separator even if the prefix contains
    // one.
    val sep = raw.lastIndexOf('1'); if (sep < 0) return null
    val hrp = raw.substring(0, sep)
    val values = IntArray(raw.length - sep - 1)
    for (i in values.indices) {
        val v = LNURL_CHARSET.indexOf(raw[sep + 1 + i]); if (v < 0) return null; values[i] = v
    }
    // At least one data symbol must remain after the checksum.
    if (values.size <= 6) return null // checksum is 6 chars
    // A valid bech32 checksum leaves a polymod residue of exactly 1.
    if (bech32Polymod(bech32HrpExpand(hrp) + values) != 1L) return null
    val data = values.copyOfRange(0, values.size - 6) // drop the 6-char checksum
    var acc = 0; var bits = 0
    val out = java.io.ByteArrayOutputStream()
    for (d in data) {
        acc = (acc shl 5) or d; bits += 5
        // Leftover bits (fewer than 8) after the last symbol are dropped as padding.
        while (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xFF) }
    }
    return try { String(out.toByteArray(), Charsets.UTF_8) } catch (_: Exception) { null }
}

/** The callback `https://` URL if [input] is a lnurl-withdraw link (`lnurl1…` bech32 or a
 *  `lnurlw://host/path` link), else null. Pure; [routePaste] checks this before
 *  [parseLightningAddress]. Claiming it RECEIVES, never pays. */
fun withdrawUrl(input: String): String? {
    var s = input
    if (s.lowercase().startsWith("lightning:")) s = s.substring(10)
    val l = s.lowercase()
    return when {
        l.startsWith("lnurlw://") -> "https://" + s.substring(9)
        l.startsWith("lnurl1") -> lnurlDecode(s)
        else -> null
    }
}
