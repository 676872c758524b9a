package com.pelriren.wallet.ui.i18n

import android.content.res.Resources

import java.util.Locale

/**
 * Resolves ruled strings from the app's resources.
 */
object L10n {
    /**
     * A ruled string: its resource id plus its English value.
     */
    class Ruled(val id: Int, private val en: String)

    /** The locale every template is formatted in. */
    val renderLocale: Locale = Locale.US

    /** Resolve a ruled string's locale value on the surface's Resources. */
    fun str(resources: Resources, ruled: Ruled): String =
        resources.getString(ruled.id)

    /** Resolve a ruled template and fill it with [args] in [renderLocale]. */
    fun format(resources: Resources, ruled: Ruled, vararg args: Any): String =
        String.format(renderLocale, resources.getString(ruled.id), *args)
}
