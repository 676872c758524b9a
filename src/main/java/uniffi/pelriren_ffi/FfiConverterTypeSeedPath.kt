/*
 * Encodes a SeedPath as nine fields in a fixed order, mixing unsigned 32-bit and 64-bit numbers,
 * two strings and a closing boolean, and decodes them back in the same order. The layout carries
 * no field names or tags, so read, allocationSize and write must list the fields identically; any
 * mismatch shifts every later field.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedPath: FfiConverterRustBuffer<SeedPath> {
    /**
     * Each converter read consumes bytes from buf's current position, so the argument order here
     * is the decoding order.
     */
    override fun read(buf: ByteBuffer): SeedPath {
        return SeedPath(
            purpose = FfiConverterUInt.read(buf),
            account = FfiConverterUInt.read(buf),
            scriptKind = FfiConverterString.read(buf),
            addressesUsed = FfiConverterUInt.read(buf),
            balanceSats = FfiConverterULong.read(buf),
            txCount = FfiConverterUInt.read(buf),
            sampleAddress = FfiConverterString.read(buf),
            immatureSats = FfiConverterULong.read(buf),
            own = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Only scriptKind and sampleAddress vary in size; the other seven fields are fixed-width.
     */
    override fun allocationSize(value: SeedPath) =
        (
            FfiConverterUInt.allocationSize(value.`purpose`)
                + FfiConverterUInt.allocationSize(value.`account`)
                + FfiConverterString.allocationSize(value.`scriptKind`)
                + FfiConverterUInt.allocationSize(value.`addressesUsed`)
                + FfiConverterULong.allocationSize(value.`balanceSats`)
                + FfiConverterUInt.allocationSize(value.`txCount`)
                + FfiConverterString.allocationSize(value.`sampleAddress`)
                + FfiConverterULong.allocationSize(value.`immatureSats`)
                + FfiConverterBoolean.allocationSize(value.`own`)
        )

    override fun write(value: SeedPath, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`purpose`, buf)
            FfiConverterUInt.write(value.`account`, buf)
            FfiConverterString.write(value.`scriptKind`, buf)
            FfiConverterUInt.write(value.`addressesUsed`, buf)
            FfiConverterULong.write(value.`balanceSats`, buf)
            FfiConverterUInt.write(value.`txCount`, buf)
            FfiConverterString.write(value.`sampleAddress`, buf)
            FfiConverterULong.write(value.`immatureSats`, buf)
            // own is written last, matching its position in read.
            FfiConverterBoolean.write(value.`own`, buf)
    }
}
