package jbus

import android.bluetooth.BluetoothGattCharacteristic

/** The adapter's configuration as last read or restored, and the odometer bus it reported. */
object ConfigStore {
    private var value = ByteArray(0)

    /** True when the held value must be written back to the adapter. */
    @JvmField var needsSync = false
    /** True when the last restore changed the held value. */
    @JvmField var invalidated = false
    @JvmField var configState = 0
    @JvmField var busController = -1
    @JvmField var sourceAddress = -1
    @JvmField var odometerRaw = -1L
    @JvmField var filterIndex = -1

    @JvmStatic
    fun currentValue(): ByteArray = value.copyOf()

    @JvmStatic
    fun restoreFrom(characteristic: BluetoothGattCharacteristic) {
        val restored = characteristic.value ?: ByteArray(0)
        invalidated = !restored.contentEquals(value)
        value = restored.copyOf()
    }
}
