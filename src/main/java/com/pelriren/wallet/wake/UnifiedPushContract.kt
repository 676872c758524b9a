package com.pelriren.wallet.wake

import com.pelriren.wallet.ui.tai.TaiEndpointLaw
import java.security.SecureRandom

/**
 * How long a distributor's [label][WakeDistributor.label] can be before it's shortened.
 *
 * It arrives from whatever app the user installed, not from us, so it is untrusted input on the
 * display path: the picker has no reason to draw a paragraph where a name belongs.
 */
const val MAX_DISTRIBUTOR_LABEL_CHARS = 40

/** How long an endpoint URL can be before it stops reading as an address. */
const val MAX_ENDPOINT_LENGTH = 2048

/**
 * Whether a broadcast belongs to the registration we hold.
 *
 * UnifiedPush's receiver is exported — any app on the device can aim these actions at us. Nothing
 * is accepted until the token minted on this device when we registered comes back with it, and
 * the action is one the receiver knows.
 *
 * @return why the broadcast was not ours, or null when its token matches the one standing.
 */
fun unifiedPushBroadcastIsOurs(
    action: String?,
    token: String?,
    expectedToken: String?,
): String? = when {
    // Checked first, so with no registration standing every broadcast is refused, even one that
    // carries a token.
    expectedToken == null -> "no registration is standing"
    token == null -> "no token on the broadcast"
    token != expectedToken -> "another registration's token"
    // The action is checked only after the token matches, so a stranger's broadcast is refused for
    // its token whatever action it names.
    action !in UnifiedPush.RECEIVER_ACTIONS -> "unknown action ${action ?: "(none)"}"
    else -> null
}

/**
 * Turns a broadcast's action into what it asks for — but only once [unifiedPushBroadcastIsOurs] has
 * passed it.
 *
 * The gate's reason becomes the verdict's, so a rejected broadcast is an
 * [UnifiedPushVerdict.Ignored] that says why.
 */
fun judgeUnifiedPushBroadcast(
    action: String?,
    token: String?,
    expectedToken: String?,
    endpoint: String?,
    reason: String?,
    allowLoopbackEndpoint: Boolean = false,
): UnifiedPushVerdict {
    // The same gate runs again here with whatever expected token the caller passes. When that is
    // null, the verdict is Ignored before any action is read.
    val rejection = unifiedPushBroadcastIsOurs(action, token, expectedToken)
    if (rejection != null) return UnifiedPushVerdict.Ignored(rejection)

    return when (action) {
        "org.unifiedpush.android.connector.MESSAGE" -> UnifiedPushVerdict.Wake
        "org.unifiedpush.android.connector.UNREGISTERED" -> UnifiedPushVerdict.Unregistered
        "org.unifiedpush.android.connector.REGISTRATION_FAILED" ->
            UnifiedPushVerdict.RegistrationFailed(reason?.takeIf { it.isNotBlank() } ?: "the app didn't say why")
        "org.unifiedpush.android.connector.NEW_ENDPOINT" -> {
            // The endpoint is trimmed first, so padding around it does not fail the whitespace
            // check, and the trimmed form is the one kept.
            val url = endpoint?.trim().orEmpty()
            when {
                url.isEmpty() -> UnifiedPushVerdict.Ignored("NEW_ENDPOINT without an endpoint")
                !webpushEndpointShaped(url, allowLoopbackEndpoint) ->
                    UnifiedPushVerdict.Ignored("endpoint does not read as a push address")
                else -> UnifiedPushVerdict.NewEndpoint(url)
            }
        }
        else -> UnifiedPushVerdict.Ignored("unknown action ${action ?: "(none)"}")
    }
}

/**
 * Whether [s] has the shape of a push endpoint, so a broadcast pointing anywhere else is rejected.
 *
 * The address must be no longer than [MAX_ENDPOINT_LENGTH] and free of whitespace and control
 * characters. It must be https to a host that [TaiEndpointLaw] does not count as its own network,
 * or — only when [allowLoopback] — plain http to a loopback host.
 */
fun webpushEndpointShaped(s: String, allowLoopback: Boolean): Boolean {
    if (s.isEmpty() || s.length > MAX_ENDPOINT_LENGTH) return false
    if (s.any { it.isWhitespace() || it.isISOControl() }) return false
    // The host of what follows the scheme: authority up to any path, query or fragment, without
    // user info, port, or IPv6 brackets.
    val hostOf = { rest: String ->
        val trimmed = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        val authority = trimmed.substringAfterLast('@')
        if (authority.startsWith("[")) authority.substringBefore(']', "").removePrefix("[")
        else authority.substringBefore(':')
    }
    return when {
        s.startsWith("https://") -> {
            val host = hostOf(s.removePrefix("https://"))
            host.isNotEmpty() && !TaiEndpointLaw.isOwnNetwork(host)
        }
        // Even with loopback allowed, plain http to any other host is refused. The host must match
        // one of these three exactly.
        allowLoopback && s.startsWith("http://") ->
            hostOf(s.removePrefix("http://")).let { it == "127.0.0.1" || it == "localhost" || it == "::1" }
        else -> false
    }
}

/**
 * Applies a verdict's one effect.
 *
 * Endpoint, unregistration and failure go to [link]. A wake goes to [requestWake], which opens a
 * claim window; when none can open, that is logged, as is every ignored broadcast.
 */
fun UnifiedPushVerdict.dispatch(link: WakeLink?, requestWake: () -> Boolean, log: (String) -> Unit) {
    // With a null link, endpoint, unregistration and failure verdicts do nothing and log nothing.
    // A wake needs no link.
    when (this) {
        is UnifiedPushVerdict.NewEndpoint -> link?.onNewEndpoint(endpoint)
        // A false from requestWake is only logged. The wake is not retried.
        UnifiedPushVerdict.Wake -> if (!requestWake()) log(
            "a wake arrived but no claim window could open — money waits for the next open",
        )
        UnifiedPushVerdict.Unregistered -> link?.onUnregistered()
        is UnifiedPushVerdict.RegistrationFailed -> link?.onRegistrationFailed(reason)
        is UnifiedPushVerdict.Ignored -> log("UnifiedPush broadcast ignored: $why")
    }
}

/**
 * What the picker draws for a distributor: its own label with every invisible character taken out
 * of it, or the package name when there isn't one worth showing.
 *
 * The label comes off another app's manifest, so it may carry BiDi overrides or other format
 * characters that make it render as something it isn't; those are dropped rather than escaped.
 */
fun distributorDisplayLabel(raw: String?, packageName: String): String {
    // A null label becomes empty and falls back to the package name. Over 40 chars, 39 are kept,
    // trailing spaces are trimmed and "…" is added, so a 50-char label shows as at most 40.
    val tail = (raw.orEmpty())
        // A label is one line: every whitespace character becomes a plain space.
        .map { if (it.isWhitespace()) ' ' else it }
        // Controls, format characters (such as U+202E) and line or paragraph separators are
        // invisible by definition and only change how the rest renders.
        .filterNot {
            // Whitespace was already turned into spaces above, so a tab or line break still
            // separates words instead of gluing them together.
            it.category == CharCategory.CONTROL || it.category == CharCategory.FORMAT ||
                it.category == CharCategory.LINE_SEPARATOR || it.category == CharCategory.PARAGRAPH_SEPARATOR
        }
        .joinToString("")
        // Collapse runs of spaces; a label that was entirely invisible ends up empty and falls
        // back to the package name.
        .split(' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    // One name line, not a sentence of arbitrary length.
    return if (tail.isEmpty()) packageName
    else if (tail.length > MAX_DISTRIBUTOR_LABEL_CHARS) tail.take(MAX_DISTRIBUTOR_LABEL_CHARS - 1).trimEnd() + "…"
    else tail
}

/**
 * A registration's token: 16 bytes of [SecureRandom] as hex, unguessable by a neighboring app that
 * can otherwise broadcast at our exported receiver — see [unifiedPushBroadcastIsOurs].
 */
fun mintConnectorToken(random: SecureRandom = SecureRandom()): String {
    val bytes = ByteArray(16).also(random::nextBytes)
    // "%02x" gives two digits for every byte, negative ones included (-1 → "ff"), so the token is
    // always 32 lowercase hex chars.
    return bytes.joinToString(separator = "") { "%02x".format(it) }
}
