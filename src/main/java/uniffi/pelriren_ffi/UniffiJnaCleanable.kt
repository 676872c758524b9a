/*
 * Adapts a JNA cleaner handle to UniffiCleaner.Cleanable, forwarding clean to it.
 */
package uniffi.pelriren_ffi

internal class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
