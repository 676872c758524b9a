/*
 * Converts Balances to and from a ByteBuffer by passing each of its five fields, in declaration
 * order, to the unsigned-integer converters. The buffer carries no field names or tags, so read,
 * write and allocationSize must all visit the fields in the same order.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBalances: FfiConverterRustBuffer<Balances> {
    /**
     * Constructor arguments are positional, so the order of these reads must match the order in
     * which write emits the fields.
     */
    override fun read(buf: ByteBuffer): Balances {
        return Balances(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: Balances): ULong {
        return FfiConverterULong.allocationSize(value.onchainSats) +
            FfiConverterULong.allocationSize(value.spendableOnchainSats) +
            FfiConverterULong.allocationSize(value.lightningSats) +
            FfiConverterUInt.allocationSize(value.channelCount) +
            FfiConverterULong.allocationSize(value.inboundCapacityMsat)
    }

    override fun write(value: Balances, buf: ByteBuffer) {
        FfiConverterULong.write(value.onchainSats, buf)
        FfiConverterULong.write(value.spendableOnchainSats, buf)
        FfiConverterULong.write(value.lightningSats, buf)
        FfiConverterUInt.write(value.channelCount, buf)
        FfiConverterULong.write(value.inboundCapacityMsat, buf)
    }
}
