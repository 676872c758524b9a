package com.pelriren.wallet.ui.tai

import com.pelriren.money.taiFramedRoute
import com.pelriren.money.taiPairedStripLine

// ── the trust strip ──

object TaiRouteStrip {
    /**
     * The idle strip line for a paired companion. When every declared route is usable this is
     * [taiPairedStripLine]; otherwise it also says how many declared routes this app can't use,
     * followed by the contract's dialect suffix.
     */
    fun line(link: TaiCompanionLink): String {
        // Clamped at zero so that more usable routes than declared still counts as all usable; for
        // example, 5 declared and 3 usable gives 2.
        val unusable = (link.declaredRouteCount - link.routes.size).coerceAtLeast(0)
        if (unusable == 0) {
            return taiPairedStripLine(link.routes, link.labelContract)
        }
        // Only this branch appends the dialect suffix itself, since taiPairedStripLine already
        // yields the full line.
        return (
            if (link.routes.isEmpty()) {
                "companion paired · none of the $unusable route${plural(unusable)} it declared can be used by this app"
            } else {
                "companion paired · " + link.routes.joinToString(" → ") { taiFramedRoute(it) } +
                    " · $unusable more it declared can't be used by this app"
            }
            ) + dialectSuffix(link.labelContract)
    }

    /**
     * The [line], then the last verdict in plain words. [verdict] = null renders the bare [line].
     */
    fun line(link: TaiCompanionLink, verdict: TaiRoadVerdict?): String =
        line(link) + suffix(verdict)

    /**
     * ANSWERED (and no verdict) renders bare; every failure gets a short plain-words suffix.
     */
    fun suffix(verdict: TaiRoadVerdict?): String = when (verdict) {
        // Null also comes from a mark whose bond key doesn't match this link, so it renders bare,
        // like success.
        null, TaiRoadVerdict.ANSWERED -> ""
        TaiRoadVerdict.UNREACHABLE -> " · unreachable right now"
        TaiRoadVerdict.NO_ANSWER_YET -> " · no reply in time"
        TaiRoadVerdict.BOND_REFUSED -> " · your Mac didn't accept this phone"
        TaiRoadVerdict.BAD_REPLY -> " · last reply couldn't be trusted"
    }

    /**
     * Gives "route" for 1 and "routes" otherwise, including 0.
     */
    private fun plural(n: Int) = if (n == 1) "" else "s"

    // The part of the empty strip line that the given contract adds beyond contract 2's.
    private fun dialectSuffix(labelContract: Int): String =
        taiPairedStripLine(emptyList(), labelContract).removePrefix(taiPairedStripLine(emptyList(), 2))
}
