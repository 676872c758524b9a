package com.pelriren.money

/** Friendly name for a route, or the route itself when it has none. */
fun taiFriendlyRoute(route: String): String = TaiRouteLabel.parse(route)?.friendlyName ?: route

/** Framed friendly route; otherwise the raw route as a bounded isolated span. */
fun taiFramedRoute(route: String): String =
    TaiRouteLabel.parse(route)?.framedFriendlyName ?: isolatedChatSpan(route, 80)

/** The route value: the framed friendly label when the route has one;
 *  otherwise a bounded, sanitized, UNFRAMED raw value. */
fun taiRouteValue(route: String): String {
    // Unlike taiFramedRoute, this fallback is not isolated and allows 120 code points.
    TaiRouteLabel.parse(route)?.framedFriendlyName?.let { return it }
    return sanitizedChatLine(route, 120)
}

fun taiPairedStripLine(routes: List<String>, labelContract: Int): String {
    val stripRoutes = when {
        routes.isEmpty() -> "companion paired · no routes configured"
        else -> "companion paired · " + routes.joinToString(" → ") { taiFramedRoute(it) }
    }
    // Contracts above 2 still render, with an update notice appended.
    return if (labelContract > 2)
        stripRoutes + " · newer label dialect — update this app for named badges"
    else stripRoutes
}
