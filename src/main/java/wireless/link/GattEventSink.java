/*
 * Receives the opening and closing of a GATT link and its history and watchdog characteristics.
 */
package wireless.link;

import android.bluetooth.BluetoothGattCharacteristic;

interface GattEventSink {
    void onOpen();
    void onClose();
    void onHistoryCharacteristic(BluetoothGattCharacteristic characteristic);
    void onWatchDogCharacteristic(BluetoothGattCharacteristic characteristic);
}
