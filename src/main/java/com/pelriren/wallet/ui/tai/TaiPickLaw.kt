package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRouteLabel

/**
 * The pick contract's acceptance rules. Every rule here is pure.
 */
object TaiPickLaw {
    /** The contract version this build speaks. */
    const val PICK_CONTRACT_VERSION = 1

    /** The cap on how many declared routes are considered. */
    const val MAX_DECLARED_ROUTES = 256

    /** The label byte cap. */
    const val MAX_LABEL_BYTES = 160

    /**
     * A label the pick contract may carry: non-empty, at most 160 UTF-8 bytes,
     * parseable as a route label, and with no control characters in its model.
     */
    fun isDeclarable(label: String): Boolean {
        if (label.isEmpty()) return false
        // The cap counts UTF-8 bytes, not characters: 80 two-byte characters pass at 160 bytes,
        // while 161 ASCII characters fail.
        if (label.toByteArray(Charsets.UTF_8).size > MAX_LABEL_BYTES) return false
        val parsed = TaiRouteLabel.parse(label) ?: return false
        // Only the parsed model part is checked for control characters.
        if (parsed.model.any { it.isISOControl() }) return false
        return true
    }

    /** Filters the menu down to what may be chosen, capped in size. */
    fun declarable(routes: List<String>): List<String> =
        routes.asSequence().filter(::isDeclarable).take(MAX_DECLARED_ROUTES).toList()

    /**
     * The declared menu intersected with the routes the screen rendered,
     * keeping declared order and dropping duplicates.
     */
    fun searchable(declared: List<String>, routes: List<String>): List<String> =
        declared.asSequence().filter { it in routes }.distinct()
            .take(MAX_DECLARED_ROUTES).toList()

    /**
     * The recorded contract version, only if this build understands it;
     * otherwise null.
     */
    fun declaredPickContract(version: Int?): Int? =
        if (version != null && version in 1..PICK_CONTRACT_VERSION) version else null

    /** Whether the picker may act on this link. */
    fun pickingDeclared(link: TaiCompanionLink): Boolean =
        declaredPickContract(link.pickContract) != null

    /**
     * The route to send: only when the link declares picking, the route is in
     * the link's routes, is declarable, and — for a Hekte route — [hekteArmed]
     * is set. Otherwise null.
     */
    fun preferRouteToSend(
        link: TaiCompanionLink?,
        preferred: String?,
        hekteArmed: Boolean,
    ): String? {
        link ?: return null
        preferred ?: return null
        // A null, zero or newer contract version turns picking off for this link.
        if (!pickingDeclared(link)) return null
        // The route must be one the link itself lists, not just a well-formed label.
        if (preferred !in link.routes) return null
        if (!isDeclarable(preferred)) return null
        // A Hekte route is withheld until armed, so the companion uses the usual order instead.
        if (TaiHekteRoute.isHekte(preferred) && !hekteArmed) return null
        return preferred
    }

    /** The market model rows the picker may show for this link. */
    fun marketModelRows(link: TaiCompanionLink?): List<String> {
        link ?: return emptyList()
        if (!pickingDeclared(link)) return emptyList()
        return link.marketModels?.rows ?: emptyList()
    }

    /**
     * The model pin to send: only when a pin is given, a Hekte route would be
     * sent, the link has market models, and the pin is one of their rows.
     * Otherwise null.
     */
    fun marketModelToSend(
        link: TaiCompanionLink?,
        preferred: String?,
        pin: String?,
        hekteArmed: Boolean,
    ): String? {
        pin ?: return null
        // The pin reuses every route check, so a pin is never sent without a route.
        val route = preferRouteToSend(link, preferred, hekteArmed) ?: return null
        // Only Hekte routes carry a model pin.
        if (!TaiHekteRoute.isHekte(route)) return null
        if (link?.marketModels == null) return null
        // The pin must exactly match one of the link's market model rows.
        if (pin !in marketModelRows(link)) return null
        return pin
    }
}
