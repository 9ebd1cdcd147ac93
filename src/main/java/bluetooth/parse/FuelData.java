/*
 * Parses a fuel characteristic value into gallons of fuel used, tank levels, fuel economy and fuel
 * rate. It logs the raw fields and forwards selected values to the shared TelemetryValueHolder.
 * Fuel used is accepted only from an expected bus and source-address pair, and only the bus
 * remembered in TelemetryValueHolder updates FuelUsed. The first accepted packet chooses that bus.
 * Bytes 8 to 9 and 10 to 13 are optional and read only when the value is long enough, and a field
 * holding its all-ones value leaves its -1.0 default.
 */
package bluetooth.parse;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import app.telemetry2.TelemetryValueHolder;
import logging.Logger;

public class FuelData {
    //FuelTotal – Fuel used resolution 0.000264 gallons calculated from milliliters
    private double FuelTotal = -1.0;

    //Total fuel used text with the source address of the fuel bus
    private String FuelTotalWithSourcesAddress = "";

    //FuelLevel SNSR - Fuel level 1 resolution 0.4%
    private double FuelLevelPrimary = -1.0;

    //FuelLevel 2 SNSR -  Fuel level 2 resolution 0.4%
    private double FuelLevelSecondary = -1.0;

    //Engine average fuel economy, raw value multiplied by 0.004595
    private double EngineAverageFuelEconomy = -1.0;

    //FuelRate -  Fuel Flow Rate resolution 0.05 Liters per Hour
    private double FuelRate = -1.0;

    //Instantaneous fuel economy, raw value multiplied by 0.004595
    private double FuelEconomy = -1.0;

    /**
     * Expects at least 8 bytes, since bytes 0 through 7 are read unconditionally.
     */
    public FuelData(BluetoothGattCharacteristic data)
    {
        // getIntValue returns a signed int for FORMAT_UINT32, so the mask restores the unsigned
        // 32-bit count. 0xFFFFFFFF means not available.
        long milliliters = data.getIntValue(FORMAT_UINT32, 0) & 0x00000000ffffffffL;
        int fuelLevelPrimary = data.getIntValue(FORMAT_UINT8, 4);
        int fuelLevelSecondary = data.getIntValue(FORMAT_UINT8, 5);
        int economy = data.getIntValue(FORMAT_UINT16, 6);
        // These 255 defaults stay when the bus bytes are absent and match neither accepted pair
        // below, so a packet shorter than 10 bytes never updates fuel used.
        int fuelBusValue = 255;
        int fuelBusSa = 255;

        if(data.getValue().length >= 10)
        {
            fuelBusSa = data.getIntValue(FORMAT_UINT8, 8);
            fuelBusValue = data.getIntValue(FORMAT_UINT8, 9);
        }

        float lastFuelBusValue = TelemetryValueHolder.INSTANCE.getLastFuelBusValue();

        // Logs raw, unscaled values; a bus value other than 0 or 1, including the default 255,
        // prints as "---".
        Logger.Companion.v("\n" +
                        "------------------------------------\n" +
                        "Bluelink data" + "\n" +
                        "------------------------------------\n" +
                        "fuelBus = " + ((fuelBusValue == 0) ? "J1708" : (fuelBusValue == 1) ? "J1939" : "---") + "\n" +
                        "fuelBusValue = " + fuelBusValue + "\n" +
                        "lastFuelBusValue = " + lastFuelBusValue + "\n" +
                        "fuelUsed = " + milliliters + "\n" +
                        "fuelLevel = " + fuelLevelPrimary + "\n" +
                        "fuelLevel2 = " + fuelLevelSecondary + "\n" +
                        "engineFuelEconomy = " + economy + "\n" +
                        "engineCoolantTemp = " + "---" + "\n" +
                        "engineCoolantLevel = " + "---" + "\n" +
                        "engineOilTemp = " + "---" + "\n" +
                        "engineOilPressure = " + "---" + "\n" +
                        "transmissionOilTemp = " + "---" + "\n" +
                        "------------------------------------");


        FuelTotalWithSourcesAddress = describeFuelUsed(milliliters);

        if (fuelLevelPrimary != 255) {
            this.FuelLevelPrimary = fuelLevelPrimary * 0.4;
            float fuelLevel;
            if (fuelLevelSecondary != 255) {
                this.FuelLevelSecondary = fuelLevelSecondary * 0.4;
                // Averages both tanks when the second is available: raw 200 and 150 become 80.0
                // and 60.0, and 70.0 is reported.
                fuelLevel = (float) (this.FuelLevelPrimary + this.FuelLevelSecondary) / 2.0f;
            } else {
                fuelLevel = (float) this.FuelLevelPrimary;
            }

            TelemetryValueHolder.INSTANCE.setFuelLevel(fuelLevel);
        }


        if (milliliters != 0xffffffffL) {
            // Only two pairs are accepted: bus value 0 with source address 128, or bus value 1
            // with source address 0.
            if ((fuelBusValue == 0 && fuelBusSa == 128) || (fuelBusValue == 1 && fuelBusSa == 0)) {
                // -1 means no bus is remembered yet. In that case this packet's bus is adopted
                // locally and passed to setLastFuelBusValue, so the first accepted packet always
                // sets FuelUsed.
                if (lastFuelBusValue == -1) {
                    TelemetryValueHolder.INSTANCE.setLastFuelBusValue(fuelBusValue);
                    lastFuelBusValue = fuelBusValue;
                }

                // Set for either accepted bus, while FuelUsed below is forwarded only for the
                // remembered one; raw 100000 gives 26.4.
                this.FuelTotal = milliliters * 0.000264;

                if (lastFuelBusValue == fuelBusValue) {
                    //the fuel used is only taken from the remembered fuel bus
                    TelemetryValueHolder.INSTANCE.setFuelUsed((float) this.FuelTotal);
                    Logger.Companion.i("WirelessFuelHandler",
                            "if (lastFuelBus == totalFuelBus). Milliliters from ELD = " + milliliters + ". In gallons FuelTotal = " + this.FuelTotal + ". And assigning to FuelUsed = " + TelemetryValueHolder.INSTANCE.getFuelUsed());
                }

                // Appended to the text from describeFuelUsed, e.g. "Total fuel used=26.400L(J1939
                // SA 0)".
                if (fuelBusValue == 0) {
                    FuelTotalWithSourcesAddress += "(J1708 SA " + fuelBusSa + ")";
                } else if (fuelBusValue == 1) {
                    FuelTotalWithSourcesAddress += "(J1939 SA " + fuelBusSa + ")";
                }
            }
        }

        if (economy != 0xffff) {
            // E.g. raw 1000 gives 4.595.
            this.EngineAverageFuelEconomy = economy * 0.004595;
        }

        if(data.getValue().length >= 14) {
            int u_fuelRate = data.getIntValue(FORMAT_UINT16, 10); //Resolution 0,05 l/h
            int u_fuelEconomy = data.getIntValue(FORMAT_UINT16, 12);

            if (u_fuelRate != 0xffff) {
                // E.g. raw 200 gives 10.0.
                this.FuelRate = u_fuelRate * 0.05;
            }

            if (u_fuelEconomy != 0xffff) {
                this.FuelEconomy = u_fuelEconomy * 0.004595;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private static String describeFuelUsed(long milliliters)
    {
        // The all-ones count means not available, so no number is formatted.
        if (milliliters == 0xffffffffL) {
            return "Total fuel used=" + "Unknown";
        }

        // String.format uses the default locale, so the decimal separator can differ between
        // devices.
        return "Total fuel used=" + String.format("%.3f", milliliters * 0.000264) + "L";
    }

    @Override
    public String toString() {
        // A field still at -1.0 was absent, marked not available, or never read.
        return  "\n ------------------------------------\n" +
                "FuelTotal = " + this.FuelTotal + "\n" +
                "FuelTotalWithSourcesAddress = " + this.FuelTotalWithSourcesAddress + "\n" +
                "FuelLevelPrimary = " + this.FuelLevelPrimary + "\n" +
                "FuelLevelSecondary = " + this.FuelLevelSecondary + "\n" +
                "EngineAverageFuelEconomy = " + this.EngineAverageFuelEconomy + "\n" +
                "FuelRate = "  + this.FuelRate + "\n" +
                "FuelEconomy = " + this.FuelEconomy + "\n" +
                " ---------------------------";
    }
}
