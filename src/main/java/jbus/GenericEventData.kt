package jbus

import android.bluetooth.BluetoothGattCharacteristic

/** Generic adapter event: byte 0 is the event code (0 = none), the rest its data. */
class GenericEventData {
    @JvmField var code = 0
    private var data = ByteArray(0)

    fun parse(characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value ?: ByteArray(0)
        code = if (value.isNotEmpty()) value[0].toInt() and 0xff else 0
        data = value.drop(1).toByteArray()
    }

    override fun toString() = "GenericEvent(code=$code, data=${data.contentToString()})"
}
