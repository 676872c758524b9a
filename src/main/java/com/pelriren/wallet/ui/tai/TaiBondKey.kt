package com.pelriren.wallet.ui.tai

import java.security.MessageDigest

/**
 * The bond's IDENTITY — the first 8 bytes of the SHA-256 of its companion's static pub,
 * lowercase hex. No 64-character static pub → null.
 */
object TaiBondKey {
    fun of(link: TaiCompanionLink?): String? {
        val pub = link?.companionStaticPub ?: return null
        // The hex text is hashed as UTF-8 characters, not decoded. Eight bytes give a 16-character
        // key.
        return if (pub.length == 64) MessageDigest.getInstance("SHA-256")
            .digest(pub.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }
        else null
    }
}
