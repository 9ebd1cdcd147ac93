/*
 * Routes each incoming Bluetooth GATT characteristic by its UUID to a branch that decodes its
 * bytes and passes the results to several places: the shared telemetry and config singletons, the
 * optional display listener, the history listener and the HandlerCallback. The first five UUID
 * checks are separate ifs. The RPM/speed check and every check after it form one else-if chain, so
 * at most one of those branches runs per call. State kept between calls includes the last VIN, the
 * last engine power state reported to the callback, a cold-start deadline that holds back location
 * updates, and a timestamp that limits how often the odometer is logged. The display can be
 * attached or replaced at any time through setDisplay, and while it is null every display update
 * is skipped.
 */
package wireless.link;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import app.eld.DoubleMathKt;
import app.telemetry2.EngineActivityTracker;
import app.telemetry2.TelemetryValueHolder;
import bluetooth.parse.DiagnosticCodes;
import bluetooth.parse.EngineData;
import bluetooth.parse.FuelData;
import logging.AppLogger;
import core.BuildFlavor;
import core.DeviceSettings;
import core.FirmwareStore;
import device.DeviceIds;
import jbus.ConfigSnapshot;
import jbus.ConfigStore;
import jbus.GenericEventData;
import jbus.OdometerFilter;
import jbus.TelemetryStore;
import records.CachedRecord;
import records.EldTime;
import records.EventType;
import records.GeoUtils;
import location.LocationInfo;
import status.ConfigFlag;
import telemetry.EngineState;
import telemetry.EngineStateTracker;
import telemetry.MotionState;
import telemetry.TelemetryListener;
import telemetry.TelemetryState;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CharacteristicHandler {
    /**
     * display stays null until setDisplay is called; history is the listener passed to the
     * constructor, and the HISTORY branch sends it records or null.
     */
    private TelemetryListener display, history;
    /**
     * Gets rpm and speed from every RPM_SPEED packet and derives the engine state and motion state
     * that the rest of that branch acts on.
     */
    private EngineStateTracker stateTracker;
    /**
     * These three hold the most recent parsed packet of each kind and are only logged here; each
     * new packet replaces the previous object.
     */
    private DiagnosticCodes diagnosticCodes;
    private EngineData engineData;
    private FuelData fuelData;

    /**
     * Null until the first non-empty VIN packet arrives; an empty VIN payload leaves the previous
     * value in place.
     */
    private String vin;
    /**
     * Starts at -1 and stops counting at 5, so the FETCH_VIN log line is written for the first six
     * VIN packets only.
     */
    private int vinFetchCount;
    private HandlerCallback callback;
    /**
     * Last non-Na engine state sent to callback.onPowerStateChanged; it is compared with each new
     * state so the callback fires only on a change.
     */
    private EngineState powerState = EngineState.Na;
    /**
     * Zero means unset; otherwise it holds the time of the last odometer trace line, which limits
     * that line to once a minute.
     */
    private long historyStartTime = 0;
    /**
     * -1 means no usable location has been seen yet; otherwise it is the time in milliseconds
     * after which locations reach the display (set through setColdStartTime).
     */
    private long coldStartDeadline = -1;

    CharacteristicHandler(HandlerCallback callback, TelemetryListener eldClient) {
        this.vin = null;
        this.callback = callback;
        this.display = null;
        this.history = eldClient;
        stateTracker = new EngineStateTracker();
        vinFetchCount = -1;
    }

    /**
     * Also returns true while the deadline is -1, but handleCharacteristic checks for -1 before it
     * calls this, so there it only covers the 20-second window.
     */
    private boolean isColdStartRunning() {
        return coldStartDeadline == -1 || System.currentTimeMillis() < coldStartDeadline;
    }

    /**
     * Compares the adapter's current config bytes with the copy stored under a key built from the
     * device id, address and firmware flavor. On the first connect it stores the current bytes;
     * otherwise any difference in a checked byte writes the stored bytes back through
     * ConfigStore.restoreFrom. Returns true only when such a restore happened.
     */
    private boolean checkAndRestoreConfig() {
        String deviceId = DeviceSettings.getDeviceId();
        String address = DeviceSettings.getDeviceAddress();
        FirmwareStore firmware = FirmwareStore.provider;
        byte[] savedConfig = DeviceSettings.readStored(ConfigSnapshot.keyFor(deviceId, address, firmware.currentFlavor()));
        boolean needsRestore = false;

        if (savedConfig == null) {
            ConfigSnapshot c = new ConfigSnapshot();
            c.setIdentity(DeviceIds.PRODUCT_ID, DeviceIds.MODEL_ID, firmware.currentFlavor());
            c.setPayload(ConfigStore.currentValue());
            AppLogger.instance.info("[JBusConfig]", "First Connect! Setting DB Empty. Storing current value from adapter :: " + c);
            DeviceSettings.storeConfig(c.getKey(), c.getPayload());
        } else {
            // Compare configuration
            byte[] currentConfig = ConfigStore.currentValue();
            AppLogger.instance.info("[JBusConfig]", "[COMPARE] :: "
                    + "\nCurrent: " + Arrays.toString(currentConfig)
                    + "\nStored: " + Arrays.toString(savedConfig));
            // savedConfig is indexed with the same i, so it has to be at least as long as
            // currentConfig.
            for (int i = 0; i < currentConfig.length; i++) {
                switch (i) {
                    // Java bytes are signed, so the -1 tested for byte 2 is 0xff.
                    case 3:
                        // byte 3 is compared only when byte 2 is not 0xff
                        if (currentConfig[2] != -1) {
                            if (savedConfig[i] != currentConfig[i]) {
                                needsRestore = true;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // do not check this bytes
                        break;
                    default:
                        if (savedConfig[i] != currentConfig[i]) {
                            needsRestore = true;
                        }
                        break;
                }
            }
            // A single differing checked byte restores the whole stored array, not just that byte.
            if (needsRestore) {
                AppLogger.instance.info("[JBusConfig]", "Config from DB: " + Arrays.toString(savedConfig));
                // The stored bytes are wrapped in a characteristic with no UUID, properties or
                // permissions, only because restoreFrom takes a characteristic.
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(null,0,0);
                characteristic.setValue(savedConfig);
                ConfigStore.restoreFrom(characteristic);
                AppLogger.instance.info("[JBusConfig]", "Configurations had to be restored");
            }
        }
        // This is set on both paths; the CONFIG branch clears needsSync just before calling here,
        // so after a CONFIG packet it ends up true.
        ConfigStore.needsSync = true;
        return needsRestore;
    }

    /**
     * Решаем что делать с приходящей характеристикой
     *
     * @param characteristic характеристика
     */
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        UUID c = characteristic.getUuid();

        // Re-sends the cached VIN on every characteristic, so a display attached later through
        // setDisplay gets it without waiting for a new VIN packet.
        if( display != null ) {
            if( vin != null ) {
                display.onVinUpdated(vin);
            }
        }

        if (c.equals(GattUuids.JBus.GENERIC_EVENT)) {
            GenericEventData data = new GenericEventData();
            data.parse(characteristic);
            // Events with code 0 are parsed but not logged.
            if (data.code != 0) {
                AppLogger.instance.info("GenericEventData", data.toString());
            }
        }

        // Exactly one config flag is shown per CONFIG packet. It is RestoringConfigFlag if
        // configState was not yet 1 or if the stored config had to be written back, and
        // ConfigOkFlag otherwise.
        if (c.equals(GattUuids.Config.CONFIG)) {
            ConfigFlag flag = ConfigFlag.ConfigOkFlag;
            AppLogger.instance.info("[JBusConfig]", "[RECEIVE ConfigCharacteristic] :: "
                    + Arrays.toString(
                    characteristic.getValue()));

            // This runs before checkAndRestoreConfig, which reads ConfigStore.currentValue() to
            // compare it with the stored copy.
            ConfigStore.restoreFrom(characteristic);
            // After restoring settings reset the state
            ConfigStore.needsSync = false;
            AppLogger.instance.info("[JBusConfig]", "[RECEIVE ConfigCharacteristic] :: Value.invalidated: " + ConfigStore.invalidated);
            // Only the first CONFIG packet seen while configState is not 1 reports a restore for
            // this reason; after that, configState stays at 1 as far as this code goes.
            if (ConfigStore.configState != 1) {
                ConfigStore.configState = 1;
                flag = ConfigFlag.RestoringConfigFlag;
            }

            if (checkAndRestoreConfig()) {
                flag = ConfigFlag.RestoringConfigFlag;
            }
            callback.showConfigFlag(flag);
        }

        // Bit 0x4000 of statusFlags means a status report is present, and without it nothing is
        // logged. Bit 0x8000 means defaults were applied. Otherwise save status 0 maps to not
        // changed, 1 or 2 to saved, and 3 or 4 to failed. Any other status shows no flag and adds
        // no text.
        if (c.equals(GattUuids.Config.FILTER_CONFIG)) {
            OdometerFilter filterConfig = new OdometerFilter(characteristic);
            if ((filterConfig.statusFlags & (0x4000)) > 0) {
                String s = "OdometerFilterConfirmed: ";
                s += "[configuration status report supported]";
                if ((filterConfig.statusFlags & (0x8000)) > 0) {
                    s += "\r\nDefault configuration applied";
                } else {
                    int status = filterConfig.getSaveStatus();
                    String statusStr = null;
                    switch (status) {
                        case 0:
                            callback.showConfigFlag(ConfigFlag.ConfigNotChangedFlag);
                            statusStr = "Configuration was not changed";
                            break;
                        case 1:
                        case 2:
                            callback.showConfigFlag(ConfigFlag.ConfigSavedFlag);
                            statusStr = "Configuration saved";
                            break;
                        case 3:
                        case 4:
                            callback.showConfigFlag(ConfigFlag.ConfigSavingFailFlag);
                            statusStr = "Configuration saving failed";
                            break;
                    }
                    if (statusStr != null) {
                        s += "\r\n" + statusStr;
                    }

                }
                AppLogger.instance.info("JBusConfig", s);
            }
        }

        if (c.equals(GattUuids.Config.FIRMWARE)) {
            String firm = characteristic.getStringValue(0);
            if (firm == null) {
                firm = "";
            }
            // The flavor is the text before the first space; for example, "AB12 build" gives
            // "AB12", and a null value becomes an empty flavor. checkAndRestoreConfig puts the
            // current flavor into its stored-config key.
            FirmwareStore.provider.setFlavor(firm.split(" ")[0]);
        }

        if (c.equals(GattUuids.JBus.SYSTEM_EVENT)) {
            AppLogger.instance.info("WirelessLink:ChHandler", "SystemEven");
            // The parse result is read from SystemEventParser's static historyValue; any nonzero
            // value asks the callback to read history.
            SystemEventParser.parse(characteristic);
            if (SystemEventParser.historyValue != 0) {
                AppLogger.instance.warning("[JBusHistory]:", "SystemEventHandler: historyValue = "+SystemEventParser.historyValue+" push read history event");
                callback.onHistoryRead();
            }
        }

        // Speed is a little-endian uint16 at offset 2 and rpm a uint16 at offset 7. If either
        // equals 0xffff, both are marked -1. Otherwise rpm is 0.25 per bit (raw 3200 gives 800.0)
        // and speed is 0.002428 per bit (raw 25000 gives 60.7).
        if (c.equals(GattUuids.JBus.RPM_SPEED)) {
            String speedError = "";
            String rpmError = "";
            // RPM and Speed
            int rawSpeed = characteristic.getIntValue(FORMAT_UINT16, 2);
            int rawRpm = characteristic.getIntValue(FORMAT_UINT16, 7);

            float speed;
            double rpm;

            if ((rawSpeed == 0xffff) || (rawRpm == 0xffff)) {
                speed = -1;
                rpm = -1;
                rpmError = " [RPM:ErrorByte][" + rawRpm + "]";
                speedError = " [Speed:ErrorByte][" + rawSpeed + "] ";
            } else {
                speed = rawSpeed * 0.002428f;
                rpm = 0.25 * rawRpm;
            }

            // The -1 error markers are stored too; rpm is cast to int, so -1.0 becomes -1.
            TelemetryState.INSTANCE.setRpm((int)rpm);
            TelemetryState.INSTANCE.setSpeed(speed);
            TelemetryState.INSTANCE.setLastTimestamp(DateTime.now(DateTimeZone.UTC));
            TelemetryState.INSTANCE.logStatusSnapshot();

            TelemetryStore.instance.setRpm(rpm);
            TelemetryStore.instance.setSpeed(speed);

            stateTracker.update((int)rpm, speed);
            EngineState newState = stateTracker.currentState();
            MotionState motionState = stateTracker.motionState();

            callback.showText("rpm: " + rpm + ", speed:" + speed);

            // Na never replaces a known state. Entering PowerOn calls onReset before
            // onPowerStateChanged, and a repeat of the same state calls neither.
            if (newState != EngineState.Na) {
                if (powerState != newState) {
                    powerState = newState;

                    if (powerState == EngineState.PowerOn) {
                        callback.onReset();
                    }

                    callback.onPowerStateChanged(powerState);
                }
            }

            // Uses the last known powerState, so once any state has been seen the tracker keeps
            // getting samples even when this packet's state is Na.
            if (powerState != EngineState.Na) {
                EngineActivityTracker.INSTANCE.onEngineState(powerState, speed, rpm);
            }

            // rpm is a double, so the -1 marker is tested with a tolerance. Invalid rpm skips the
            // rpm, status and PowerOff speed updates to the display.
            if (!DoubleMathKt.approxEqual(rpm, -1d, 0.000001d)) {
                if( display != null )
                    display.onRpmUpdated((int)rpm);

                rpmError = String.format(Locale.getDefault(), " RPM:[%.2f]", rpm);
                if (newState != EngineState.Na) {
                    if (display != null) {
                        // On PowerOff the display speed is forced to 0 before the status change is
                        // sent.
                        if (newState == EngineState.PowerOff)
                            display.onSpeedUpdated(0);
                        display.onDriverStatusChanged(newState);
                    }

                }
            }

            // Speed reaches the display only when it is valid and the engine is on. If it fails
            // the plausibility check, or the motion state is Na, the display keeps its previous
            // speed. Any other case (invalid speed or engine not PowerOn) shows 0.
            if ((speed != -1) && (newState == EngineState.PowerOn)) {
                speedError = String.format(Locale.getDefault(), " Speed:[%.2f]", speed);
                // Rejects positive speed with no rpm, the raw value 0xcd30, speed above 110, and
                // speed above 60 with rpm under 500; for example, speed 65 at rpm 400 is rejected.
                if ((speed > 0 && rpm <= 0) || rawSpeed == 0xcd30 || speed > 110 || (speed > 60 && rpm < 500)) {
                    AppLogger.instance.error("[HANDLER_STATS]", "[ERROR] unexpected speed value handled");
                }
                else {
                    if (display != null && motionState != MotionState.Na) {
                        // A valid speed is still shown as 0 unless the tracker reports InMotion.
                        display.onSpeedUpdated(motionState == MotionState.InMotion ? speed : 0);
                    }
                }
            } else {
                if (display != null) {
                    display.onSpeedUpdated(0);
                }
            }

            if(newState != EngineState.Na) {
                // rpmError and speedError hold either the error text set above or the formatted
                // value, depending on which checks passed.
                AppLogger.instance.error("[HANDLER_STATS]"," | State:["+newState+"] " + rpmError + speedError);
            }
        }
        else if (c.equals(GattUuids.JBus.ODOMETER_FILTER)) {

                // A packet with no value is dropped before any parsing.
                if (characteristic.getValue() == null) {
                    return;
                }

                // Parsing always runs, but the reading is used only in auto-detect mode; in manual
                // mode the ODOMETER_BUS branch updates the odometer instead.
                OdometerParser.OdometerReading reading = OdometerParser.parse(characteristic);

                if (DeviceSettings.isAutoDetect()) {
                    // In filter mode the last filtered reading replaces the one just parsed, if
                    // one exists.
                    if(DeviceSettings.isFilterOdometer() && OdometerParser.lastFilteredOdometer != null) {
                        reading = OdometerParser.lastFilteredOdometer;
                        AppLogger.instance.trace("WirelessLink:ChHandler","Autodetect.FilterOdometer: "+reading.toString());
                    } else {
                        AppLogger.instance.trace("WirelessLink:ChHandler","Autodetect.AutoOdometer: "+reading.toString());
                    }
                    // A field of -1 means unknown, and the odometer is published only when the
                    // controller type, source address and odometer are all known.
                    if (reading.controllerType != -1 && reading.sourceAddress != -1 && reading.odometer != -1) {
                        if (display != null) {
                            display.onOdometerUpdated((float) reading.odometer);
                        }
                        TelemetryState.INSTANCE.setOdometer(reading.odometer);
                        TelemetryStore.instance.setOdometerText(reading.toString());
                        TelemetryValueHolder.INSTANCE.setFuelEconomyMiles(DoubleMathKt.roundToFloat(reading.odometer, 2));
                    } else {
                        TelemetryStore.instance.setOdometerText("unknown");
                    }
                }
                // The filtered reading is cleared after every packet, so it is used at most once.
                OdometerParser.lastFilteredOdometer = null;
        }

        else if (c.equals(GattUuids.JBus.ODOMETER_BUS)) {

            // Only manual mode decodes the odometer here; the engine hours at offset 6 below are
            // decoded in both modes.
            if (!DeviceSettings.isAutoDetect())
            {
                // The uint32 is masked into a long so values above 2^31 stay positive. The sender
                // is byte 4 and the bus is byte 5.
                long odometerLong = characteristic.getIntValue(FORMAT_UINT32, 0) & 0xFFFFFFFFL;
                int sender = characteristic.getIntValue(FORMAT_UINT8, 4);
                int bus = characteristic.getIntValue(FORMAT_UINT8, 5);

                // These ConfigStore fields are overwritten before the validity check, so they also
                // take the 0xFFFFFFFF marker and the sender 0xff.
                ConfigStore.busController = bus;
                ConfigStore.sourceAddress = sender;
                ConfigStore.odometerRaw = odometerLong;

                if (this.historyStartTime == 0) {
                    this.historyStartTime = System.currentTimeMillis();
                }
                StringBuilder builder = new StringBuilder();
                String controllerType = "Unknown";
                String engineName = "Unknown";

                // Bus byte 0, 1 and 2 name J1708/J1587, J1939 and OBDII; any other value leaves
                // both names as "Unknown".
                switch (bus) {
                    case 0:
                        builder.append("SenderControllerBus: ").append("J1708/J1587");
                        engineName = "J1708/J1587";
                        break;
                    case 1:
                        builder.append("SenderControllerBus: ").append("J1939");
                        engineName = "J1939";
                        break;
                    case 2:
                        builder.append("SenderControllerBus: ").append("OBDII");
                        engineName = "OBDII";
                        // 0.003106856 equals 0.005 / 1.609344, the same factor the HISTORY branch
                        // uses; for example, raw 1,000,000 gives 3106.9 miles.
                        AppLogger.instance.debug("WirelessLink:ChHandler", "OdometerValue: " + odometerLong * 0.003106856);
                        break;
                    default:
                        builder.append("SenderControllerBus: ").append(controllerType);
                        break;
                }

                builder.append(" SourceAddress: ").append(sender).append(" Odometer: ");
                String odometerStringLine;
                // 0xFFFFFFFF marks an unavailable odometer: the text becomes "Unknown" and
                // TelemetryState is not updated.
                if (odometerLong == 0xFFFFFFFFL) {
                    odometerStringLine = "Unknown";
                    TelemetryStore.instance.setOdometerText(odometerStringLine);
                    builder.append(odometerStringLine).append(" \n");

                    odometerStringLine = builder.toString();
                    AppLogger.instance.trace("WirelessLink:ChHandler", "Filter is enabled " + (ConfigStore.filterIndex != -1) + " [invalid value] " + odometerStringLine);
                } else {
                    double odometerMiles = odometerLong * 0.003106856;
                    TelemetryState.INSTANCE.setOdometer(odometerMiles);
                    TelemetryStore.instance.setOdometerText(String.format(Locale.getDefault(), "%s SA(%s) %.1f miles", engineName, sender, odometerMiles));
                    builder.append(String.format(Locale.getDefault(), "%.1f miles \n", odometerMiles));
                    odometerStringLine = builder.toString();

                    if (!DeviceSettings.isAutoDetect()) {
                        // With sender 0xff the odometer still goes to TelemetryState and the text,
                        // but not to the display or the fuel-economy miles.
                        if(sender != 0xff){
                            if (display != null) {
                                display.onOdometerUpdated((float) odometerMiles);
                            }

                            TelemetryValueHolder.INSTANCE.setFuelEconomyMiles(DoubleMathKt.roundToFloat(odometerMiles, 2));
                        }
                        else {
                            AppLogger.instance.trace("WirelessLink:ChHandler", "Filter is enabled " + (ConfigStore.filterIndex != -1) + " [invalid value] " + odometerStringLine);
                        }
                    }

                }

                if (historyStartTime == 0) {
                    historyStartTime = System.currentTimeMillis();
                    AppLogger.instance.trace("WirelessLink:ChHandler", "Filter is enabled " + (ConfigStore.filterIndex != -1) + " " + odometerStringLine);
                }

                // log the odometer line at most once a minute
                if (historyStartTime < System.currentTimeMillis() - 60000) {
                    // Resetting the timestamp after each log line starts the next one-minute wait.
                    AppLogger.instance.trace("WirelessLink:ChHandler", "Filter is enabled " + (ConfigStore.filterIndex != -1) + " " + odometerStringLine);
                    historyStartTime = System.currentTimeMillis();
                }
            }

            // Read as seconds in a little-endian uint32 and masked so values above 2^31 stay
            // positive. For example, 7385 logs "2h 3m 5s" and stores 7385 / 3600, about 2.05
            // hours. The 0xFFFFFFFF marker stores -1 and does not update the display.
            long engineHours = characteristic.getIntValue(FORMAT_UINT32, 6) & 0xFFFFFFFFL;
            String engHours = "Unknown";
            if (engineHours != 0xFFFFFFFFL) {
                long hours = engineHours / 3600;
                // Minutes come from what is left after whole hours; seconds are added to the text
                // only when nonzero.
                long minutes = (engineHours - hours * 3600) / 60;
                long seconds = engineHours % 60;
                engHours = "[engineHours]: " + Long.toString(hours) + "h " + Long.toString(minutes) + "m";
                if (seconds > 0) {
                    engHours += " " + Long.toString(seconds) + "s";
                }
            } else {
                engHours = "[engineHours]: " + engHours;
            }
            AppLogger.instance.debug("WirelessLink:ChHandler", engHours);
            if (engineHours != 0xFFFFFFFFL) {
                TelemetryState.INSTANCE.setEngineHours(engineHours/3600.00);
                TelemetryStore.instance.setEngineHours(engineHours / 3600.0);

                if (display != null) {
                    display.onEngineHoursUpdated(engineHours / 3600.0f);
                }
            } else {
                // Both stores get -1 so they can tell an unknown value from zero hours.
                TelemetryStore.instance.setEngineHours(-1.0);
                TelemetryState.INSTANCE.setEngineHours(-1);
            }

        } else if (c.equals(GattUuids.JBus.VIN)) {
            AppLogger.instance.debug("CheckVin", "Receive UUIDs.JBus.VIN");

            // The string is read before the length check; an empty payload does not change vin and
            // instead calls callback.onReset.
            String vinCandidate = characteristic.getStringValue(0);

            if(characteristic.getValue().length>0) {

                AppLogger.instance.debug("CheckVin", "Receive UUIDs.JBus.VIN lenth:"+characteristic.getValue().length);
                if (vinCandidate.contains("*")) {
                    String[] vins = vinCandidate.split("\\*");
                    // Java's split drops trailing empty pieces. "ABC*" gives one piece and "ABC",
                    // "*ABC" gives "" and "ABC" and picks "ABC", and "A*B" picks "A". Zero pieces
                    // ("*" or "**") or three or more ("A*B*C") clear the VIN to "".
                    switch (vins.length) {
                        case 1:
                            vin = vins[0];
                            break;
                        case 2: {
                            if (vins[0].length() == 0) {
                                vin = vins[1];
                            } else {
                                vin = vins[0];
                            }
                        }
                        break;
                        default: // если две *
                            vin = "";
                    }
                } else {
                    vin = vinCandidate;
                }

                if( display != null )
                    display.onVinUpdated(vin);
            } else {
                callback.onReset();
            }

            // Logs the raw candidate, including any '*', and stops once the counter reaches 5.
            if(vinFetchCount < 5){
                AppLogger.instance.info("FETCH_VIN", vinCandidate);
                vinFetchCount++;
            }
            AppLogger.instance.debug("CheckVin", "handleCharacteristic: VIN: " + vinCandidate);
        } else if( c.equals(GattUuids.JBus.ENGINE_OIL_PRESSURE)) {
            // The branch needs 16 bytes for the unsigned byte at offset 15. Positive values are
            // scaled by 0.5802, so 100 gives 58.02; zero stores -1, as does 255 (not available).
            if (characteristic.getValue().length >= 16) {
                int engineOilPressure = characteristic.getIntValue(FORMAT_UINT8, 15);
                AppLogger.instance.debug("TELEMATIC", "EngineOilPressure:: "+engineOilPressure);
                if (engineOilPressure != 255) {
                    if (engineOilPressure > 0) {
                        TelemetryValueHolder.INSTANCE.setEngineOilPressure((float) (engineOilPressure * 0.5802));
                        AppLogger.instance.debug("TELEMATIC", "TELEMATIC::EngineOilPressure::value "+engineOilPressure);
                    } else {
                        AppLogger.instance.debug("TELEMATIC", "TELEMATIC::EngineOilPressure::Error value:: "+engineOilPressure);
                        TelemetryValueHolder.INSTANCE.setEngineOilPressure(-1);
                    }
                } else {
                    TelemetryValueHolder.INSTANCE.setEngineOilPressure(-1);
                }
            }
            // Latitude and longitude are sint32 values at offsets 27 and 31, so the packet needs
            // 35 bytes. The formatted coordinates go to TelemetryValueHolder even when the fix is
            // unavailable or stuck.
            if (characteristic.getValue().length >= 35) {
                int latitude = characteristic.getIntValue(FORMAT_SINT32, 27);
                int longitude = characteristic.getIntValue(FORMAT_SINT32, 31);
                TelemetryValueHolder.INSTANCE.setCoordinates(GeoUtils.formatLocation(latitude, longitude));

                double lat = GeoUtils.toCoordinate(latitude);
                double lng = GeoUtils.toCoordinate(longitude);
                String coordinate = GeoUtils.formatLocation(latitude, longitude);

                // A value of -1 from toCoordinate is treated as unavailable, and such fixes are
                // only logged.
                if (lat != -1 && lng != -1) {
                    boolean stuck = GeoUtils.isStuck(lat, lng);
                    if (!stuck) {

                        // The first usable fix starts a 20-second cold-start window and is not
                        // sent to the display. Fixes inside the window are only logged, and later
                        // ones are sent. For example, with a first fix at t=0 the deadline is 20
                        // s, a fix at 30 s is sent with conf -1, and one at 330 s is sent with
                        // conf 10.
                        if (coldStartDeadline == -1) {
                            setColdStartTime(System.currentTimeMillis());
                            AppLogger.instance.notice("LocationColdStart",
                                    "[init] valid location= " + coordinate);
                        } else if (isColdStartRunning()) {
                            AppLogger.instance.notice("LocationColdStart",
                                    "[delay] with location= " + coordinate);
                        } else {
                            AppLogger.instance.debug("[BlueLink] [ColdStart] Off. Ready to use location= ", coordinate);
                            // conf becomes 10 only after more than 300 seconds past the deadline,
                            // and the fixed-location setting always forces -1.
                            int analogCnt = System.currentTimeMillis() > coldStartDeadline + 300000 ? 10 : -1;
                            int conf = DeviceSettings.isFixedLocation() ? -1 : analogCnt;
                            if (display != null) {
                                display.onLocationUpdated(new LocationInfo(lat, lng, conf, 0, DateTime.now(DateTimeZone.UTC), BuildFlavor.WirelessLink));
                            }
                        }

                    } else {
                        coordinate += " [STUCK]";
                        AppLogger.instance.debug("LocationColdStart", "[invalid location] stuck/unavailable: " + coordinate);
                    }
                }
                String location = coordinate;
                if( TextUtils.isEmpty(location) )
                    location = "unavailable";
                AppLogger.instance.notice("[BlueLink]", location);
            }

            // Byte 35 carries two 2-bit source codes: bits 0-1 for the odometer and bits 2-3 for
            // engine hours. For example, 0x09 gives odometer source 1 "[from storage]" and
            // engine-hours source 2 "[from bus]"; a code of 0 shows "[unknown]".
            if (characteristic.getValue().length >= 36) {
                int distanceAndEngineSource = characteristic.getIntValue(FORMAT_UINT8, 35);
                if (distanceAndEngineSource >= 0) {
                    int odometerSource = distanceAndEngineSource & 3;
                    int engineHourSource = (distanceAndEngineSource >> 2) & 3;
                    switch (odometerSource) {
                        case 1: TelemetryState.INSTANCE.setOdometerText("[from storage]"); break;
                        case 2: TelemetryState.INSTANCE.setOdometerText("[from bus]"); break;
                        case 3: TelemetryState.INSTANCE.setOdometerText("[calculated]"); break;
                        default: TelemetryState.INSTANCE.setOdometerText("[unknown]"); break;
                    }
                    switch (engineHourSource) {
                        case 1: TelemetryState.INSTANCE.setEngineHoursText("[from storage]"); break;
                        case 2: TelemetryState.INSTANCE.setEngineHoursText("[from bus]"); break;
                        case 3: TelemetryState.INSTANCE.setEngineHoursText("[calculated]"); break;
                        default: TelemetryState.INSTANCE.setEngineHoursText("[unknown]"); break;
                    }
                }
            }
        } else if (c.equals(GattUuids.Config.WATCHDOG)) {

            AppLogger.instance.info("[JBusConfig]","Checking WatchDog Mode +" + Arrays.toString(characteristic.getValue()));
            // Needs two bytes. Byte 0 is only logged; bit 0 of byte 1 set means the watchdog is
            // disabled, which calls callback.onStop.
            if (characteristic.getValue().length > 1) {
                int dev_mode = characteristic.getIntValue(FORMAT_UINT8, 0);
                int disableWatchDog = characteristic.getIntValue(FORMAT_UINT8, 1);
                int disabling = disableWatchDog & 0x01;
                if (disabling > 0) {
                    AppLogger.instance.info("[JBusConfig]","devMode-" + dev_mode + "  WatchDog Mode Disabled: " + disableWatchDog + "  " + disabling);
                    callback.onStop();
                } else {
                    AppLogger.instance.info("[JBusConfig]","devMode-" + dev_mode + "  WatchDog Mode Enabled: " + disableWatchDog + "  " + disabling);
                }
            }
        } else if( c.equals( GattUuids.JBus.HISTORY ) ) {
            // Event id 0 sends null to the history listener to signal that history is empty. Id
            // 0x81 with at least 24 bytes becomes a record, and other ids are ignored. Nothing
            // happens when there is no history listener.
            int length = characteristic.getValue().length;
            int event_id = characteristic.getIntValue(FORMAT_UINT8, 0);
            AppLogger.instance.warning("JBusHistory", "HISTORY: "+event_id);
            if(this.history != null) {
                if(event_id == 0) {
                    AppLogger.instance.warning("DUMMY", "Call From Adapter HISTORY_EMPTY");
                    this.history.onEldRecordUpdated(null);
                    AppLogger.instance.warning("JBusHistory", "HISTORY_EMPTY");
                } else if(event_id == 0x81 && (length >= 24)) {
                    CachedRecord record = new CachedRecord();
                    // Layout: uint16 sequence at 1, type at 3, sint32 seconds at 4, uint32
                    // odometer at 8, uint32 engine seconds at 12, and sint32 latitude and
                    // longitude at 16 and 20.
                    int number = characteristic.getIntValue(FORMAT_UINT16, 1);
                    int eventType = characteristic.getIntValue(FORMAT_UINT8, 3);
                    int ts = characteristic.getIntValue(FORMAT_SINT32, 4);
                    long odometer = characteristic.getIntValue(FORMAT_UINT32, 8) & 0xFFFFFFFFL;
                    long engineHours = characteristic.getIntValue(FORMAT_UINT32, 12) & 0xFFFFFFFFL;
                    int latitude = characteristic.getIntValue(FORMAT_SINT32, 16);
                    int longitude = characteristic.getIntValue(FORMAT_SINT32, 20);

                    record.setEventType(EventType.fromCode(eventType));
                    record.setSequence(number);
                    // The odometer is converted at 0.005 per unit divided by 1.609344; for
                    // example, raw 321869 gives 1000.0 miles after rounding to two places.
                    float milesTraveled = (float) ((odometer * 0.005) / 1.609344);
                    record.setDistanceMiles(DoubleMathKt.roundToFloat(milesTraveled, 2));
                    record.setEngineHours(engineHours / 3600.0f);
                    record.setLocation(GeoUtils.formatLocation(latitude, longitude));

                    // A timestamp of zero or less leaves the record without a timestamp.
                    if(ts > 0)
                        record.setTimestamp(EldTime.fromSeconds(ts));

                    this.history.onEldRecordUpdated(record);
                }
            }
        } else if (c.equals(GattUuids.JBus.FUEL_DATA)) {
            // Each of these three packets is parsed into its field and logged, and nothing else
            // reads the field in this class.
            fuelData = new FuelData(characteristic);
            AppLogger.instance.dump(fuelData.toString());
        } else if (c.equals(GattUuids.JBus.ENGINE_DATA)) {
            engineData = new EngineData(characteristic);
            AppLogger.instance.json(engineData.toString());
        } else if (c.equals(GattUuids.JBus.DIAGNOSTICS)) {
            diagnosticCodes = new DiagnosticCodes(characteristic);
            AppLogger.instance.debug("TELEMATICS", diagnosticCodes.toString());
        }
        else if (c.equals(GattUuids.Config.TIME)) {

            AppLogger.instance.debug("JBusConfig", "timeReceive.arrayValue: "+Arrays.toString(characteristic.getValue()));

            // The first four bytes are decoded only for the log, and the callback gets the whole
            // characteristic.
            long timeValue = characteristic.getIntValue(FORMAT_SINT32, 0);
            AppLogger.instance.debug("JBusConfig", "timeReceive.timeValue: "+timeValue);

            callback.onTimeReceived(characteristic);
        }
    }

    /**
     * -1 resets to the "no fix seen" state, so the next usable location starts a new window; any
     * other time sets the deadline 20 seconds after it.
     */
    public void setColdStartTime(long timeMillis) {
        this.coldStartDeadline = timeMillis;
        if (timeMillis != -1) {
            this.coldStartDeadline += 20000;
        } else {
            AppLogger.instance.debug("[LocationColdStart]", "[RESET]");
        }
    }

    /**
     * Passing null detaches the display, and every later display update is skipped.
     */
    public void setDisplay(TelemetryListener display) {
        this.display = display;
    }
}
