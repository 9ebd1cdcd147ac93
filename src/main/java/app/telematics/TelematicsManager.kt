/*
 * Queues telemetry for upload on the process lifecycle scope. Each enqueue launches a job on the
 * IO dispatcher that stores the items and then syncs every pending row. triggerSync runs a sync on
 * the calling thread and blocks until it finishes. syncJob keeps only the most recently launched
 * job, and that job is read only for the log line.
 */
package app.telematics

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import logging.AppLogger
import app.telemetry2.TelemetryEntity
import com.ut.eld.view.Loggable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TelematicsManager(
    private val repository: TelematicsRepository
) : TelematicsScheduler, Loggable {

    private var syncJob: Job? = null

    private val scope = ProcessLifecycleOwner.get().lifecycleScope

    override fun enqueueItems(vararg items: TelemetryEntity) {
        val runningText = if (syncJob?.isActive == true) "YES" else "NO"
        AppLogger.instance.info("manage, previous job running: $runningText, items count: ${items.size}, items: ${items.toList()}")

        // Store the new items first, then push everything pending to the server
        syncJob = scope.launch(Dispatchers.IO) {
            repository.storeItems(arrayOf(*items))
            repository.syncByReason("telematics trigger")
        }
    }

    override fun triggerSync(reason: String) = runBlocking {
        repository.syncByReason(reason)
    }

    override fun log(msg: String) {
        super.log("[TELEMATIC]: $msg")
    }
}
