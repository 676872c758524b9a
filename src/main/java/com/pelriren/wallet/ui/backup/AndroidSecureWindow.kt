package com.pelriren.wallet.ui.backup

import android.view.Window
import android.view.WindowManager

import java.lang.ref.WeakReference

/**
 * The [SecureWindow] backed by an Android [Window]. Holds the [Window] weakly so this object
 * does not keep it alive.
 */
internal class AndroidSecureWindow(window: Window) : SecureWindow {
    private val window = WeakReference(window)

    override val secureFlagSet: Boolean
        get() = window.get()?.let { (it.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 } ?: false

    override fun setSecureFlag() {
        window.get()?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun clearSecureFlag() {
        window.get()?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
