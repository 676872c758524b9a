package com.pelriren.wallet.engine

import java.net.PasswordAuthentication

/**
 * A Tor SOCKS5 auth credential from the core.
 *
 * A blank field is refused. [toString] never prints the credential.
 */
class TorSocksCredential(username: String, password: String) {
    private val user: String = username
    private val pass: String = password

    init {
        // Throws IllegalArgumentException when either field is empty or only whitespace.
        require(username.isNotBlank() && password.isNotBlank()) {
            "core reports a blank Tor SOCKS credential — refused, not adopted"
        }
    }

    /**
     * Each call hands out a new char array copied from the password.
     */
    fun toPasswordAuthentication(): PasswordAuthentication =
        PasswordAuthentication(user, pass.toCharArray())

    override fun toString(): String = REDACTED

    companion object {
        const val REDACTED = "TorSocksCredential(redacted)"
    }
}
