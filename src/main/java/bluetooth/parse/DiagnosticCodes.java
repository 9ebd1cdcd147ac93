/*
 * Decodes a characteristic value made of 5-byte diagnostic records into DiagnosticCode entries,
 * and drops records of unknown source and exact repeats. The constructor does all the work. Each
 * record yields a 24-bit number with an active flag, a byte holding a 2-bit source and a 5-bit
 * FMI, and a final byte, all formatted into text by source. Accepted codes go into the list and
 * into a '#'-joined summary, which is sent to TelemetryValueHolder only when non-empty.
 */
package bluetooth.parse;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import java.util.ArrayList;

import app.telemetry2.TelemetryValueHolder;
import model.DiagnosticCode;
import model.DiagnosticStatus;

public class DiagnosticCodes {

    private ArrayList<DiagnosticCode> codes = new ArrayList<>();

    //Codes joined as text@status, separated by '#'
    private String summary;

    public DiagnosticCodes(BluetoothGattCharacteristic data) {
        codes.clear();
        summary = "";

        StringBuilder s = new StringBuilder();

        // Integer division drops a partial record, so a 12-byte value yields 2 codes and its last
        // 2 bytes are ignored.
        int totalCodes = data.getValue().length / 5;

        for (int i = 0; i < totalCodes; i++) {
            DiagnosticCode code = new DiagnosticCode();
            int j = i * 5;
            // Reads 4 little-endian bytes and keeps the low 24 bits, so only bytes j to j+2 form
            // the number.
            int pid = data.getIntValue(FORMAT_UINT32, j) & 0xffffff;

            //the high bit marks an active code
            boolean isActive = false;
            if ((pid & 0x800000) > 0) {
                isActive = true;
                pid &= ~0x800000;
            }

            int fmi = data.getIntValue(FORMAT_UINT8, j + 3);
            // Example: bytes 64 00 80 25 00 (hex) give 0x800064, an active code with pid 100, and
            // 0x25 gives source 1 and fmi 5, so the text is "PID=100, FMI=5, MID=0".
            int source = (fmi >> 5) & 3;
            fmi &= 0x1f;
            int mid = data.getIntValue(FORMAT_UINT8, j + 4);

            switch (source) {
                case 0:
                    code.text = "SPN=" + pid + ", FMI=" + fmi + ", CA=" + mid;
                    break;
                case 1:
                    code.text = "PID=" + pid + ", FMI=" + fmi + ", MID=" + mid;
                    break;
                case 2:
                    code.text = "SID=" + pid + ", FMI=" + fmi + ", MID=" + mid;
                    break;
                // Empty text makes the check below skip source 3 records.
                default:
                    code.text = "";
                    break;
            }

            if (isActive) {
                code.status = DiagnosticStatus.Active;
            } else {
                code.status = DiagnosticStatus.NotActive;
            }

            // A repeat needs both text and status to match, so one code seen active and not active
            // is kept twice.
            if (!TextUtils.isEmpty(code.text) && !containsCode(code)) {
                s.append(code.text).append("@").append(code.status).append("#");
                codes.add(code);
            }
        }

        // Drops the trailing '#'. With no codes, summary stays empty and the DTC codes are not
        // set.
        if (s.length() > 1) {
            s.deleteCharAt(s.length() - 1);
            this.summary = s.toString();
            TelemetryValueHolder.INSTANCE.setDtcCodes(this.summary);
        }

    }

    private String describeCodes() {
        StringBuilder result = new StringBuilder();
        for (DiagnosticCode code : codes) {
            result.append(" code: ").append(code.text).append(" status: ").append(code.status).append("\n");
        }

        return result.toString();
    }

    private boolean containsCode(DiagnosticCode code) {
        for (DiagnosticCode c : codes) {
            if (c.text.equals(code.text) && c.status == code.status) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return (this.codes.size() > 0) ? describeCodes() : "Diagnostic codes is empty " + "\n";
    }
}
