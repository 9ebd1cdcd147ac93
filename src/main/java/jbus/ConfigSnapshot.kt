package jbus

import core.BuildFlavor
import core.DeviceSettings

/** A stored copy of the adapter configuration, keyed by device, address and flavor. */
class ConfigSnapshot {
    private var productId = 0
    private var modelId = 0
    private var flavor: BuildFlavor? = null
    var payload: ByteArray = ByteArray(0)

    val key: String
        get() = keyFor(DeviceSettings.getDeviceId(), DeviceSettings.getDeviceAddress(), flavor)

    fun setIdentity(productId: Int, modelId: Int, flavor: BuildFlavor?) {
        this.productId = productId
        this.modelId = modelId
        this.flavor = flavor
    }

    override fun toString() = "ConfigSnapshot(key=$key, product=$productId, model=$modelId, payload=${payload.contentToString()})"

    companion object {
        @JvmStatic
        fun keyFor(deviceId: String, address: String, flavor: BuildFlavor?) = "jbus_config_${deviceId}_${address}_$flavor"
    }
}
