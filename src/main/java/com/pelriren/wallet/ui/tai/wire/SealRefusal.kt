package com.pelriren.wallet.ui.tai.wire

/** The fail-closed surface: the ways a read or a write of a sealed file is refused. */
sealed class SealRefusal(
    val role: String,
    val sentence: String,
    cause: Throwable? = null,
) : Exception(sentence, cause) {

    /** Stored before sealing — refused, never migrated. */
    class Unsealed(role: String) : SealRefusal(
        role,
        "this phone's wire $role was stored before sealing and is refused, never migrated — pair again",
    )

    /** A seal of one role offered as another. */
    class WrongRole(role: String, val found: String) : SealRefusal(
        role,
        "the file offered as this phone's wire $role is a sealed wire $found — refused",
    )

    /** A seal that no longer opens: corruption, a foreign key, a tampered file. */
    class Torn(role: String, cause: Throwable? = null) : SealRefusal(
        role,
        "this phone's wire $role is present but cannot be opened — pair again",
        cause,
    )

    /**
     * The sentence embeds the cause's toString, so it carries the exception class and message.
     */
    class Io(role: String, cause: Throwable) : SealRefusal(
        role,
        "this phone's storage refused the wire $role: $cause",
        cause,
    )

    /** The keystore refused the seal key. */
    class Keystore(role: String, sentence: String, cause: Throwable? = null) :
        SealRefusal(role, sentence, cause)
}
