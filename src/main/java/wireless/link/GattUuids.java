/*
 * Holds the UUIDs used to reach the adapter's GATT services and characteristics. Every adapter
 * UUID is built by of() from one pattern in which only a 16-bit number changes. JBus and Config
 * group them by service, with the service at 0x0100 or 0x0200 and its characteristics numbered
 * upward from one above it.
 */
package wireless.link;

import java.util.UUID;

/**
 * GATT services and characteristics of the Wireless Link adapter: the JBus service carries the
 * vehicle data notifications, the Config service the adapter settings.
 */
final class GattUuids {
    private GattUuids() {
    }

    /**
     * %04x writes id as four lowercase hex digits into the first group, so 0x0103 gives
     * 6e4a0103-8b3c-4a5e-9f10-0b1e2c3d4e5f; every id used here fits in four digits.
     */
    private static UUID of(int id) {
        return UUID.fromString(String.format("6e4a%04x-8b3c-4a5e-9f10-0b1e2c3d4e5f", id));
    }

    /**
     * This is the standard Client Characteristic Configuration descriptor, written on a
     * characteristic to turn its notifications on or off.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final class JBus {
        static final UUID SERVICE = of(0x0100);
        static final UUID GENERIC_EVENT = of(0x0101);
        static final UUID SYSTEM_EVENT = of(0x0102);
        static final UUID RPM_SPEED = of(0x0103);
        static final UUID ODOMETER_FILTER = of(0x0104);
        static final UUID ODOMETER_BUS = of(0x0105);
        static final UUID VIN = of(0x0106);
        static final UUID ENGINE_OIL_PRESSURE = of(0x0107);
        static final UUID HISTORY = of(0x0108);
        static final UUID FUEL_DATA = of(0x0109);
        static final UUID ENGINE_DATA = of(0x010a);
        static final UUID DIAGNOSTICS = of(0x010b);
    }

    static final class Config {
        static final UUID SERVICE = of(0x0200);
        static final UUID CONFIG = of(0x0201);
        static final UUID FILTER_CONFIG = of(0x0202);
        static final UUID FIRMWARE = of(0x0203);
        static final UUID WATCHDOG = of(0x0204);
        static final UUID TIME = of(0x0205);
    }
}
