/*
 * Decodes a system event notification into two static fields that hold their values until the next
 * parse. A null or short value sets each field back to 0 instead of keeping the previous packet's
 * number.
 */
package wireless.link;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * System event packet: byte 0 is the event id, bytes 1-2 (uint16) the number of history records
 * the adapter holds. historyValue keeps that number from the last packet (0 when absent).
 */
final class SystemEventParser {
    static int eventId = 0;
    static int historyValue = 0;

    private SystemEventParser() {
    }

    static void parse(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        eventId = value != null && value.length > 0 ? characteristic.getIntValue(FORMAT_UINT8, 0) : 0;
        // The uint16 at offset 1 needs bytes 1 and 2, hence at least three bytes; getIntValue
        // reads it little-endian.
        historyValue = value != null && value.length >= 3 ? characteristic.getIntValue(FORMAT_UINT16, 1) : 0;
    }
}
