/*
 * Decodes raw diagnostic broadcasts into diagnostic codes and uploads the raw record over HTTP.
 * onBroadcast filters for raw diagnostic records and hands their string to processDtc. processDtc
 * splits the string, parses the remaining fields in triples, writes the serialized codes to
 * TelemetryValueHolder.dtcCodes, and then starts a thread running DtcUploadTask. dtcStatus is
 * shared state: splitDtcString sets it and parseDtcList reads it, so the split must run before the
 * parse.
 */
package app.telemetry

import android.net.Uri
import app.telemetry2.TelemetryValueHolder
import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldRawDiagnosticRecord
import model.DiagnosticCode
import model.DiagnosticStatus
import logging.AppLogger
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Turns raw diagnostic broadcasts into codes, stores their serialized form in
 * TelemetryValueHolder.dtcCodes, and uploads the raw string on its own thread.
 */
class DtcProcessor {

    companion object {
        /** The DTC upload URL, a setting (ApiSettings). */
        val uploadUrl: String get() = com.ut.eld.api.ApiSettings.dtcUploadUrl()
    }

    private val statusCallback = LoggingDtcCallback()

    /**
     * Starts as Active. When a record has fewer than two fields, it keeps the value from the
     * previous record.
     */
    private var dtcStatus = DiagnosticStatus.Active


    /**
     * The status is a label and the body is the server response, which is empty on every failure.
     */
    interface DtcCallback {
        fun onStatus(status: String, jsonString: String)
    }

    class DtcUploadTask(
        private val callback: DtcCallback,
        private val serial: String,
        private val dtcString: String?
    ) :
        Runnable {

        /**
         * Appends a newline after every line, including the last, and always closes the stream. On
         * IOException it logs the error and returns what was read so far.
         */
        private fun convertStreamToString(inputStream: InputStream): String {
            val reader =
                BufferedReader(InputStreamReader(inputStream))
            val sBuf = StringBuilder()
            var line: String?
            try {
                line = reader.readLine()
                while (line != null) {
                    sBuf.append(line).append("\n")
                    line = reader.readLine()
                }
            } catch (e: IOException) {
                AppLogger.error("IoSixWrapper", "convertStreamToString", e)
            } finally {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    AppLogger.error("IoSixWrapper", "convertStreamToString", e)
                }
            }
            return sBuf.toString()
        }

        /**
         * When dtcString is null, nothing is sent and the callback is not called.
         */
        override fun run() {
            try {
                if (dtcString != null) {
                    val url =
                        URL(uploadUrl)
                    val urlConnection =
                        url.openConnection() as HttpURLConnection
                    urlConnection.readTimeout = 10 * 1000
                    urlConnection.connectTimeout = 15 * 1000
                    urlConnection.requestMethod = "POST"
                    urlConnection.doInput = true
                    urlConnection.doOutput = true
                    urlConnection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                    try {
                        // Uri.Builder URL-encodes both values into a form body.
                        val builder: Uri.Builder = Uri.Builder().appendQueryParameter("source", serial)
                            .appendQueryParameter("diagnostics", dtcString)
                        val q = builder.build().encodedQuery
                        // The fixed length is the byte count of the encoded query and must match
                        // exactly what print writes below.
                        val len = q!!.toByteArray().size
                        urlConnection.setFixedLengthStreamingMode(len)
                        val os = PrintWriter(urlConnection.outputStream)
                        os.print(q)
                        os.close()
                        urlConnection.connect()
                        // Any code other than 200, including other 2xx codes, is reported as an
                        // error.
                        if (urlConnection.responseCode != 200) {
                            callback.onStatus("Status: Http error", "")
                        } else {
                            val inputStream =
                                BufferedInputStream(urlConnection.inputStream)
                            val jsonString = convertStreamToString(inputStream)
                            callback.onStatus("Status: OK", jsonString)
                        }
                    } finally {
                        urlConnection.disconnect()
                    }
                }
            } catch (e: Exception) {
                // Catches failures from URL parsing, connecting, writing or reading; the finally
                // above has already disconnected.
                callback.onStatus("Status: Http error", "")
            }
        }
    }


    /**
     * Creates one new thread per record. This catch only covers thread start; errors during the
     * upload are reported by the task itself.
     */
    private fun startUpload(callback: DtcCallback,  dtcString: String, serial: String) {
        val thread = Thread(DtcUploadTask(callback, serial, dtcString))
        try {
            AppLogger.log(" processDTCString(). try DTCUpload")
            thread.start()
        } catch (ex: Exception) {
            AppLogger.log(" processDTCString(). catch DTCUpload. Exception = $ex")
            callback.onStatus("Http error", "")
        }
    }


    /**
     * Each entry becomes code@status followed by #, so the output always ends with # unless the
     * list is empty, which gives an empty string.
     */
    fun serializeDtcs(dtcList: List<DiagnosticCode>): String {
        val joiner = StringBuilder()
        for (dtc in dtcList) {
            joiner.append(dtc.code).append("@").append(dtc.status)

            joiner.append("#")
        }
        return joiner.toString()
    }

    /**
     * Ignores nulls and anything that is not an EldRawDiagnosticRecord of type
     * ELD_RAW_DIAGNOSTIC_RECORD.
     */
    fun onBroadcast(broadcast : EldBroadcast?, broadcastType: EldBroadcastTypes?, serial : String) {
        if (broadcast != null) {
            if (broadcastType != null) {
                if (broadcastType == EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD) {
                    if (broadcast is EldRawDiagnosticRecord) {
                        val data = broadcast.broadcastString
                        processDtc(data, serial)
                    }
                }
            }
        }
    }

    /**
     * Stores the parsed codes locally but uploads the unparsed dtcStr. dtcCodes is overwritten on
     * every call and becomes empty when no full triple is found.
     */
    fun processDtc(dtcStr: String, serial: String) {

        AppLogger.log(" processDtc(). dtcStr : $dtcStr")

        val split = splitDtcString(dtcStr)

        AppLogger.log(" processDtc(). split : $split")


        val parsedList = parseDtcList(split)

        AppLogger.log(" processDtc(). parsedList : $parsedList")

        TelemetryValueHolder.dtcCodes = serializeDtcs(parsedList)

        AppLogger.log(" processDtc(). DTC : " + TelemetryValueHolder.dtcCodes)

        startUpload(statusCallback, dtcStr, serial)
    }


    /**
     * Only the third element of each triple is used, and leftover elements are ignored, so 7
     * elements give a loopCount of 2.
     */
    fun parseDtcList(list: List<String>): ArrayList<DiagnosticCode> {

        val loopCount = (list.size) / 3
        val dtcList = ArrayList<DiagnosticCode>()

        AppLogger.log(" list.size:" + list.size + " ")
        AppLogger.log(" loopCount:$loopCount ")

        for(i in 0 until loopCount) {
            val dtc = DiagnosticCode()
            // The third element of each triple holds CA, FMI and SPN as hex digits
            val byte = list[i*3+2]
            // Example: byte "01020304" gives first "0102" and second "0304", so spn = 0x0304 =
            // 772, fmi = 0x02 = 2 and ca = 0x01 = 1.
            val first = byte.substring(0, byte.length / 2)
            val second = byte.substring(byte.length/2)

            // A non-hex or empty half makes Integer.decode throw NumberFormatException, which
            // leaves processDtc before the upload starts.
            val spn = Integer.decode("0x$second")
            val fmi = Integer.decode("0x${first.substring(first.length / 2)}")
            val ca = Integer.decode("0x${first.substring(0, first.length / 2)}")

            AppLogger.log("byte:$byte first:$first second$second spn:$spn fmi:$fmi ca:$ca ")

            dtc.code = "SPN=$spn, FMI=$fmi, CA=$ca"
            dtc.status = dtcStatus

            // Duplicate detection relies on DiagnosticCode's equals.
            if(!dtcList.contains(dtc)){
                dtcList.add(dtc)
            AppLogger.log("processParseDTCString() adding dtc to dtcList. dtcList.size= "+dtcList.size+ " and dtc = "+dtc)
        }else {
                AppLogger.log("processParseDTCString() cannot to add dtc to dtcList. dtcList.size= "+dtcList.size+ " and dtc = "+dtc)
            }

        }

        return dtcList

    }

    /**
     * Example: "a,1,b,c,d,e" sets the status to Active and returns [c, d, e]. Fewer than four
     * fields give an empty list.
     */
    fun splitDtcString(dtcString: String): List<String> {
        val dtcElements = dtcString.split(",")

        // The second field tells whether the reported codes are active
        if (dtcElements.size > 1) {
            // Any second field other than the integer 1, including non-numeric text, means
            // NotActive.
            dtcStatus = if (dtcElements[1].toIntOrNull() == 1) DiagnosticStatus.Active else DiagnosticStatus.NotActive
        }

        return if (dtcElements.size > 3) dtcElements.subList(3, dtcElements.size) else emptyList<String>()
    }
}
