// Stand-in for the Pacific Track SDK's obfuscated connection observer x3.b (Nordic BLE
// ConnectionObserver shape). The test or the start plays the tracker by calling these on the
// observer that PacificWrapper registered (TrackerManager.registeredObserver).
package x3;

import android.bluetooth.BluetoothDevice;

public interface b {
    /** Device ready. */
    void a(BluetoothDevice device);

    /** Failed to connect. */
    void b(BluetoothDevice device, int reason);

    /** Connected. */
    void c(BluetoothDevice device);

    /** Disconnected. */
    void d(BluetoothDevice device, int reason);

    /** Connecting. */
    void e(BluetoothDevice device);

    /** Disconnecting. */
    void f(BluetoothDevice device);
}
