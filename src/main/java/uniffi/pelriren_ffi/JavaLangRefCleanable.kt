/*
 * Adapts a java.lang.ref.Cleaner handle to UniffiCleaner.Cleanable by forwarding clean to it.
 */
package uniffi.pelriren_ffi

internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
