/*
 * Holds two compile-time constants and no logic.
 */
package device

/** Identity of the Wireless Link adapter model whose configuration is stored. */
object DeviceIds {
    const val PRODUCT_ID = 0x4A42
    const val MODEL_ID = 0x0002
}
