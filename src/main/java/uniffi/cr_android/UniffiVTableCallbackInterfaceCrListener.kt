/*
 * Holds the CrListener callback table as a JNA struct, with onEvent before uniffiFree in
 * FieldOrder order to match the native layout. uniffiSetValue copies both slot references from
 * another table, and UniffiByValue passes the table by value.
 */
package uniffi.cr_android

import com.sun.jna.Structure

@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceCrListener(
    @JvmField internal var `onEvent`: UniffiCallbackInterfaceCrListenerMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceCrListener) {
        `onEvent` = other.`onEvent`
        `uniffiFree` = other.`uniffiFree`
    }

    class UniffiByValue(
        `onEvent`: UniffiCallbackInterfaceCrListenerMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceCrListener(`onEvent`,`uniffiFree`,), Structure.ByValue
}
