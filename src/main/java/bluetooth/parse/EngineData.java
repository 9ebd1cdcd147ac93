package bluetooth.parse;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.bluetooth.BluetoothGattCharacteristic;

import app.telemetry2.TelemetryValueHolder;
import app.telemetry2.UnitConverter;

/**
 * Decodes one engine data packet. A field left at -1.0 was absent or marked unavailable. Values
 * that pass the checks are also pushed to TelemetryValueHolder.
 */
public class EngineData {

    //BV – Battery voltage(engine) resolution 0.05 V, first byte LSB
    private double BatteryVoltage = -1.0;

    //BA – Battery current(engine), not read from the data
    private double BatteryAmperes = -1.0;

    //ECT Snsr – Engine coolant temperature resolution 1 °C, offset -40
    private double EngineCoolantTemperature = -1.0;

    //ECLvl – Engine coolant level resolution 0.4 %
    private double EngineCoolantLevel = -1.0;

    //EOT Snsr – Engine oil temperature resolution 0.03125 Kelvin
    private double EngineOilTemperature = -1.0;

    //EOP Snsr – Engine oil level resolution 0.4%
    private double EngineOilLevel = -1.0;

    //TOT Snsr – Transmission oil temperature resolution 0.03125 Kelvin
    private double TransmissionOilTemperature = -1.0;

    //Trans oil Lvl – Transmission oil level resolution 0.4%
    private double TransmissionOilLevel = -1.0;

    //MP – Measurement power resolution 0.1V
    private double MeasurePower = -1.0;

    //MeasurePowerLevel - description of the measure power level, set only when the level changes
    private String MeasurePowerLevel = "";

    public EngineData(BluetoothGattCharacteristic data)
    {
        // FORMAT_UINT16 is an unsigned 16-bit little-endian read, and 0xFFFF means not available.
        // E.g. raw 280 gives 14.0 V, which is forwarded only because it is below 19.0.
        int bv = data.getIntValue(FORMAT_UINT16, 0);
        if (bv != 65535) {
            double x = bv * 0.05;
            this.BatteryVoltage = x;
            if (x < 19.0) {
                TelemetryValueHolder.INSTANCE.setBatteryVoltage((float) x);
            }
        }

        // Offsets 3 to 10 need at least 11 bytes. On a shorter packet getIntValue returns null and
        // the unboxing throws.
        if (data.getValue().length >= 11) {
            int ect = data.getIntValue(FORMAT_UINT8, 3);
            int eclvl = data.getIntValue(FORMAT_UINT8, 4);
            int eot = data.getIntValue(FORMAT_UINT16, 5);
            int eop = data.getIntValue(FORMAT_UINT8, 7);
            int totsnsr = data.getIntValue(FORMAT_UINT16, 8);
            int toplvl = data.getIntValue(FORMAT_UINT8, 10);

            // 255 marks an unavailable one-byte field. E.g. raw 120 gives 80 before the
            // conversion.
            if (ect != 255) {
                ect = ect - 40;
                this.EngineCoolantTemperature = UnitConverter.toFahrenheit(ect);
                TelemetryValueHolder.INSTANCE.setEngineCoolantTemp((float) this.EngineCoolantTemperature);
            }

            if (eclvl != 255) {
                this.EngineCoolantLevel = eclvl * 0.4;
                TelemetryValueHolder.INSTANCE.setEngineCoolantLevel((float) this.EngineCoolantLevel);
            }

            if (eot != 65535) {
                // Raw steps are 1/32 K and 273 is subtracted, so raw 11200 gives 77. Only results
                // below 300 are forwarded.
                double celsius = (eot / 32.0) - 273;
                this.EngineOilTemperature = celsius;

                if (celsius < 300) {
                    TelemetryValueHolder.INSTANCE.setEngineOilTemp(UnitConverter.toFahrenheit(celsius));
                }
            }

            if (eop != 255) {
                this.EngineOilLevel = eop * 0.4;
            }

            if (totsnsr != 65535) {
                double celsius = (totsnsr / 32.0) - 273;
                this.TransmissionOilTemperature = celsius;

                if (celsius < 300) {
                    TelemetryValueHolder.INSTANCE.setTransmissionOilTemp(
                            UnitConverter.toFahrenheit(celsius));
                }
            }

            if (toplvl != 255) {
                this.TransmissionOilLevel = toplvl * 0.4;
            }
        }

        // 0 means no reading, 1 means below raw 1290 (129.0 V), and 2 means at or above it.
        int powerLevel = 0;
        if (data.getValue().length >= 13) {
            int mp = data.getIntValue(FORMAT_UINT16, 11);
            if (mp != 65535) {
                this.MeasurePower = mp * 0.1;

                if (mp < 1290) {
                    powerLevel = 1;
                } else {
                    powerLevel = 2;
                }
            }
        }

        // The last level is static, so MeasurePowerLevel is filled only on the packet where the
        // level changes. Later packets with the same level leave it empty.
        if (powerLevel != EngineData.lastMeasurePower) {
            EngineData.lastMeasurePower = powerLevel;

            switch (powerLevel) {
                case 0:
                    this.MeasurePowerLevel = "MeasurePower - Unknown";
                    break;
                case 1:
                    this.MeasurePowerLevel = "MeasurePower - Low (" + this.MeasurePower + ")";
                    break;
                case 2:
                    this.MeasurePowerLevel = "MeasurePower - High (" + this.MeasurePower + ")";
                    break;
            }
        }
    }

    // Last measure power level, shared by all instances
    private static int lastMeasurePower = 0;

    @Override
    public String toString() {
        return  "\n -------------------------------\n" +
                "BatteryVoltage = " + this.BatteryVoltage + "\n" +
                "BatteryAmperes = " + this.BatteryAmperes + "\n" +
                "EngineCoolantTemperature = " + this.EngineCoolantTemperature + "\n" +
                "EngineCoolantLevel = " + this.EngineCoolantLevel + "\n" +
                "EngineOilTemperature = " + this.EngineOilTemperature + "\n" +
                "EngineOilLevel = " + this.EngineOilLevel + "\n" +
                "TransmissionOilTemperature = " + this.TransmissionOilTemperature + "\n" +
                "TransmissionOilLevel = " + this.TransmissionOilLevel + "\n" +
                "MeasurePower = " + this.MeasurePower + "\n" +
                "MeasurePowerLevel = " + this.MeasurePowerLevel + "\n" +
                " ------------------------------------";
    }
}
