/*
 * Lists the three results an address check can give, plus an empty companion.
 */
package uniffi.pelriren_ffi

enum class AddressVerdict {
    VALID,
    WRONG_NETWORK,
    UNREADABLE;

    public companion object
}
