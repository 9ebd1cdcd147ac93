/*
 * Uploads a batch of ELD event log entries to the remote API, stamped with the current time as a
 * zone-less ISO-style string. It logs each entry, or only the count for large batches, plus the
 * inspected response, and every log line carries a sync tag.
 */
package tellelor

import com.ut.eld.api.Resource
import com.ut.eld.api.body.EventLogResponse
import com.ut.eld.api.body.LogEldEventParamsParams
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.network.RetrofitModule
import eldevent.EventLogEntry
import time.TimeNowUseCase

class EventLogUploader(private val timeNowUseCase: TimeNowUseCase): Loggable, EventLogApi {

    override fun uploadEvents(events: List<EventLogEntry>): Resource<EventLogResponse> {
        val utcTimestampISO = timeNowUseCase.now().toString("yyyy-MM-dd'T'HH:mm:ss.SSS")
        val requestBody = LogEldEventParamsParams(utcTimestampISO, events)

        // Large batches are logged by count only.
        if (events.size > 10) logToFile("COUNT: ${events.size}")
        else events.forEach { logToFile("$it") }

        // The same timestamp string goes both in the body and as a separate call argument, next to
        // a checksum built from the body.
        val resp = Resource.fromCall(RetrofitModule.eldApi.logEldEvents(requestBody.toRequestBody(), utcTimestampISO, requestBody.buildCheckSum()))

        logToFile("${resp.inspect()}")
        return resp
    }

    override fun logToFile(msg: String) {
        // Every message logged through this class, including those from the Loggable defaults,
        // gets the prefix before reaching the default file logger.
        super<Loggable>.logToFile("[EVENT_LOG]: [SYNC]: ${msg}")
    }

}
