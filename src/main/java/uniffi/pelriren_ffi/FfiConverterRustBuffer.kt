/*
 * Serves every type that crosses inside a RustBuffer, deriving lift and lower from the buffer
 * helpers.
 */
package uniffi.pelriren_ffi

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
