package jbus

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Odometer filter configuration report: uint16 status flags at 0 (0x4000 status report supported,
 * 0x8000 default configuration applied); the low byte is the save status (0 not changed, 1-2
 * saved, 3-4 failed).
 */
class OdometerFilter(characteristic: BluetoothGattCharacteristic) {
    @JvmField val statusFlags: Int =
        if ((characteristic.value?.size ?: 0) >= 2) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) else 0

    fun getSaveStatus(): Int = statusFlags and 0xff
}
