/*
 * Receives the results of decoding characteristics: resets, stop requests, received time and
 * history-read triggers, status text, configuration flags and engine power-state changes, each
 * through its own method.
 */
package wireless.link;

import android.bluetooth.BluetoothGattCharacteristic;

import status.ConfigFlag;
import telemetry.EngineState;

public interface HandlerCallback {

    void onReset();

    void onStop();

    void onTimeReceived(BluetoothGattCharacteristic characteristic);

    /**
     * Показать сообщение
     */
    void showText(String message);

    void showConfigFlag(ConfigFlag confFlag);

    void onHistoryRead();

    /**
     * @param newState новое состояние двигателя
     */
    void onPowerStateChanged(EngineState newState);

}
