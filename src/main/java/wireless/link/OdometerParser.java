/*
 * Turns one odometer-filter notification into an OdometerReading that carries the raw odometer in
 * miles. As a side effect, parse stores a known filtered odometer in the static
 * lastFilteredOdometer. Each later packet with a known filtered value overwrites it. A packet that
 * is too short, or whose filtered value is unknown, leaves the previous one in place. The type and
 * source bytes go through OdometerReading's constructor, so 0xff becomes -1 in both readings.
 */
package wireless.link;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;

/**
 * Odometer-filter packet: uint32 odometer at 0 (0.005 km steps, 0xFFFFFFFF unknown), byte 4 the
 * source address and byte 5 the controller type (0xFF unknown), and from byte 6 an optional uint32
 * filtered odometer, kept in lastFilteredOdometer when known.
 */
final class OdometerParser {
    static OdometerReading lastFilteredOdometer = null;

    private OdometerParser() {
    }

    static OdometerReading parse(BluetoothGattCharacteristic characteristic) {
        int length = characteristic.getValue().length;
        // A packet that ends before byte 4 or byte 5 gives 0xff here, so a missing byte reads the
        // same as the unknown marker, -1.
        int sa = length > 4 ? characteristic.getIntValue(FORMAT_UINT8, 4) : 0xff;
        int type = length > 5 ? characteristic.getIntValue(FORMAT_UINT8, 5) : 0xff;
        // Fewer than four bytes gives an odometer of -1, the same value milesAt returns for
        // 0xFFFFFFFF.
        OdometerReading reading = new OdometerReading(type, sa, length >= 4 ? milesAt(characteristic, 0) : -1);
        // Ten bytes are needed for the uint32 at offset 6 (bytes 6 to 9).
        if (length >= 10 && milesAt(characteristic, 6) != -1) {
            lastFilteredOdometer = new OdometerReading(type, sa, milesAt(characteristic, 6));
        }
        return reading;
    }

    private static double milesAt(BluetoothGattCharacteristic characteristic, int offset) {
        // The mask reads the uint32 as unsigned, so values at or above 2^31 stay positive; for
        // example 200000 steps times 0.003106856 gives 621.37 miles (1000 km).
        long value = characteristic.getIntValue(FORMAT_UINT32, offset) & 0xFFFFFFFFL;
        // Same factor as the bus odometer: 0.005 km steps to miles.
        return value == 0xFFFFFFFFL ? -1 : value * 0.003106856;
    }

    static final class OdometerReading {
        final int controllerType;
        final int sourceAddress;
        final double odometer;

        OdometerReading(int controllerType, int sourceAddress, double odometer) {
            this.controllerType = controllerType == 0xff ? -1 : controllerType;
            this.sourceAddress = sourceAddress == 0xff ? -1 : sourceAddress;
            this.odometer = odometer;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "type=%d SA(%d) %.1f miles", controllerType, sourceAddress, odometer);
        }
    }
}
