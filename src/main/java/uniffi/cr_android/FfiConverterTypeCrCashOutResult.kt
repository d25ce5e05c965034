/*
 * Carries a cash-out outcome across the buffer as nine fields in fixed order: the ok flag, the
 * status enum, three strings for code, message and request id, three doubles for amount, balance
 * and minimum payout in USD, and the unsigned long requestedAt. read, write and allocationSize
 * each list the fields in this same order.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrCashOutResult: FfiConverterRustBuffer<CrCashOutResult> {
    override fun read(buf: ByteBuffer): CrCashOutResult {
        // The three Double reads are positional. Swapping amountUsd, balanceUsd and minPayoutUsd
        // in the constructor would pass the type check unnoticed, since all three share one type.
        // The same holds for the three strings.
        return CrCashOutResult(
            FfiConverterBoolean.read(buf),
            FfiConverterTypeCrCashOutStatus.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CrCashOutResult) = (
            FfiConverterBoolean.allocationSize(value.ok) +
            FfiConverterTypeCrCashOutStatus.allocationSize(value.status) +
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterString.allocationSize(value.requestId) +
            FfiConverterDouble.allocationSize(value.amountUsd) +
            FfiConverterDouble.allocationSize(value.balanceUsd) +
            FfiConverterDouble.allocationSize(value.minPayoutUsd) +
            FfiConverterULong.allocationSize(value.requestedAt)
    )

    override fun write(value: CrCashOutResult, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.ok, buf)
        FfiConverterTypeCrCashOutStatus.write(value.status, buf)
        FfiConverterString.write(value.code, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterString.write(value.requestId, buf)
        FfiConverterDouble.write(value.amountUsd, buf)
        FfiConverterDouble.write(value.balanceUsd, buf)
        FfiConverterDouble.write(value.minPayoutUsd, buf)
        FfiConverterULong.write(value.requestedAt, buf)
    }
}
