/*
 * Downloads stored records from the ELD one sequence at a time and publishes progress and the
 * result through a StateFlow of ConnectionInfo. start resets the reader to Idle. A buffer
 * broadcast then gives the stored range and the first sequence is requested. Each matching cached
 * broadcast is collected, deleted on the device and counted down, and the collected list is
 * published when the count reaches zero. A 20-second timeout, restarted on every request,
 * publishes an empty list if the device stops answering. Once sendRecords runs, isDone is false
 * and buffer broadcasts only delete their range until start is called again.
 */
package app.telemetry

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldBufferRecord
import com.iosix.eldblelib.EldCachedDataRecord
import logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import records.CachedRecord
import records.EldTime
import connection.ConnectionInfo
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

internal class RecordReader(private val cmdManager: EldCommandManager, private val logger: TelemetryLogger?) {
    companion object {
        private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20)

        // Runs when no record arrived within the timeout.
        private fun launchReadCoroutine(reader: RecordReader) {
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                reader.log("read timeout at readIndex ${reader.readIndex}")
                reader.reset()
                reader.setState(ConnectionInfo.Records(emptyList()))
            }
        }
    }

    @Volatile
    private var progress = 0
    /**
     * -5 means no record request is outstanding. sendRecords uses it to tell a read that made
     * requests from one that never started.
     */
    @Volatile
    private var readIndex = -5
    /**
     * -1 means the number to read is not known yet. The first buffer broadcast of a read sets it,
     * and each collected record counts it down.
     */
    @Volatile
    private var toReadCount = -1
    /**
     * While true, buffer and cached broadcasts are processed. Once false, onBroadcast only deletes
     * the ranges that buffer broadcasts announce.
     */
    @Volatile
    private var isDone = true
    private val records: MutableList<CachedRecord> =
        Collections.synchronizedList(ArrayList<CachedRecord>())
    private val mutableState = MutableStateFlow<ConnectionInfo>(ConnectionInfo.Idle)
    private val state: StateFlow<ConnectionInfo> = mutableState

    /**
     * The timeout runnable runs on the main looper, but it only launches a coroutine on
     * Dispatchers.IO, which does the reset.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { launchReadCoroutine(this) }

    private fun deleteRecords(startSeq: Int, endSeq: Int) {
        cmdManager.send(EldCommandManager.CommandType.DeleteRecord, Pair(startSeq, endSeq))
    }

    /**
     * If a request was made, this publishes a copy of the collected records, an empty list when
     * nothing was collected. The copy is taken before the list is cleared, so the published value
     * keeps the records. If no request was made and the state is still Idle, it publishes an empty
     * list instead.
     */
    private fun sendRecords() {
        if (this.readIndex != -5) {
            this.cancelTimeout()
            this.reset()
            for (r in this.records) {
                this.log(r.toString())
            }
            this.log("trying to send " + this.records.size)
            val result = if (this.records.size >= 1) {
                ConnectionInfo.Records(this.records.toList())
            } else {
                ConnectionInfo.Records(emptyList())
            }
            this.setState(result)
            this.records.clear()
        } else if (this.mutableState.value == ConnectionInfo.Idle) {
            this.log("Done reading. No records!")
            this.mutableState.value = ConnectionInfo.Records(emptyList())
        }

        // This runs on every path, so any call stops record processing until start.
        this.isDone = false
    }

    private fun log(msg: String) {
        val tag = "UD"
        val threadId = Thread.currentThread().id
        AppLogger.instance.logDebug("[$tag]: [$threadId]: $msg")
    }

    private fun clampProgress(progress: Int): Int {
        return if (progress > 100) 100 else progress
    }

    private fun onBufferRecord(record: EldBroadcast) {
        if (record !is EldBufferRecord) return

        val startSeq = record.getStartSeqNo()
        val endSeq = record.getEndSeqNo()
        // Both ends at -1 give -1, which is treated as no records. Otherwise the difference leaves
        // out one end: startSeq 10 and endSeq 12 give 2, and the increment below makes toReadCount
        // 3.
        val count = (if (endSeq == -1 && startSeq == -1) -1 else endSeq - startSeq)

        this.log("onBufferedRecord: startSeq $startSeq, endSeq $endSeq")

        // Only the first buffer broadcast of a read sets the count, and later ones leave it as it
        // is.
        if (this.toReadCount == -1) {
            this.toReadCount = count
            if (this.toReadCount >= 0) {
                ++this.toReadCount
                this.setState(ConnectionInfo.Progress(0))
            }
        }

        if (this.toReadCount <= 0) {
            this.sendRecords()
        } else {
            val storageRemaining = record.getStorageRemaining()
            if (startSeq != -1 && endSeq != -1) {
                this.log("onBufferedRecord startSeq: " + startSeq + " endSeq: " + endSeq + ", count: " + this.toReadCount + ", storageRemaining: " + storageRemaining + ", broadcastString: " + record.getBroadcastString())
            }

            // When device storage is below 100, the whole announced range is deleted without being
            // read. A span over 700 deletes the oldest part: startSeq 0 and endSeq 1000 delete 0
            // through 300.
            if (storageRemaining < 100) {
                this.log("onBufferedRecord: clear device memory")
                this.deleteRecords(startSeq, endSeq)
            } else if (endSeq - startSeq > 700) {
                this.deleteRecords(startSeq, endSeq - 700)
                this.log("onBufferedRecord: clear OLD records")
            } else if (count >= 0 && this.readIndex != startSeq) {
                if (startSeq >= 0) {
                    this.requestRecord(startSeq)
                } else {
                    this.sendRecords()
                }
            }
        }
    }

    private fun onCachedRecord(record: EldBroadcast) {
        if (record !is EldCachedDataRecord) return

        this.log("onCachedRecord " + record.getSeqNum() + "... readIndex " + this.readIndex)

        // Broadcasts for any other sequence are ignored, so only the answer to the outstanding
        // request counts.
        if (record.getSeqNum() == this.readIndex) {
            val cachedRecord = EldTime.toCachedRecord(record)
            // The record is deleted on the device before its index is checked, so an invalid
            // record is deleted as well.
            this.deleteRecords(this.readIndex, this.readIndex)

            // INVALID_INDEX aborts the whole read. Collected records are discarded and an empty list
            // is published.
            if (cachedRecord.index == CachedRecord.INVALID_INDEX) {
                this.log("onCachedRecord: INVALID RECORD with index -500. Disconnect?")
                this.toReadCount = 0
                this.records.clear()
                this.reset()
                this.sendReadProgress(100)
                this.setState(ConnectionInfo.Records(emptyList()))
            } else {
                --this.toReadCount
                this.records.add(cachedRecord)
                if (this.toReadCount <= 0) {
                    this.sendRecords()
                } else {
                    this.sendReadProgress(this.records.size)
                }
            }
        }
    }

    private fun requestRecord(sequence: Int) {
        // The timeout restarts on every request, so each sequence gets its own full 20 seconds.
        this.scheduleTimeout()
        this.readIndex = sequence
        this.cmdManager.send(EldCommandManager.CommandType.RequestRecord, this.readIndex)
    }

    private fun reset() {
        this.progress = 0
        this.toReadCount = -1
        this.readIndex = -5
    }

    private fun sendReadProgress(readSize: Int) {
        this.log("sendReadProgress: readSize $readSize, toReadCount .. ${this.toReadCount}")
        if (this.toReadCount >= 0) {
            // toReadCount is what is left to read, so read and left make the whole. Callers reach
            // this only with toReadCount > 0 or -1, so the division is never by zero. For example,
            // 2 read with toReadCount 2 gives 50.
            this.setState(ConnectionInfo.Progress(this.clampProgress(readSize * 100 / (readSize + this.toReadCount))))
        }
    }

    private fun setState(state: ConnectionInfo) {
        this.mutableState.value = state
    }

    private fun cancelTimeout() {
        if (HandlerCompat.hasCallbacks(this.handler, this.timeoutRunnable)) {
            this.handler.removeCallbacks(this.timeoutRunnable)
        }
    }

    private fun scheduleTimeout() {
        this.cancelTimeout()
        this.handler.postDelayed(this.timeoutRunnable, TIMEOUT_MILLIS)
    }

    fun getState(): StateFlow<ConnectionInfo> {
        return this.state
    }

    /**
     * Null arguments and any type other than buffer or cached records are ignored.
     */
    fun onBroadcast(broadcast: EldBroadcast?, type: EldBroadcastTypes?) {
        if (broadcast != null && type != null) {
            if (type == EldBroadcastTypes.ELD_BUFFER_RECORD || type == EldBroadcastTypes.ELD_CACHED_RECORD) {
                if (!this.isDone) {
                    if (broadcast is EldBufferRecord) {
                        val startSeq = broadcast.getStartSeqNo()
                        val endSeq = broadcast.getEndSeqNo()
                        if (startSeq != -1 && endSeq != -1) {
                            AppLogger.instance.logDebug("delete record: startSeq $startSeq, endSeq $endSeq")
                            this.deleteRecords(startSeq, endSeq)
                        }
                    }
                } else {
                    when (type) {
                        EldBroadcastTypes.ELD_BUFFER_RECORD -> this.onBufferRecord(broadcast)
                        EldBroadcastTypes.ELD_CACHED_RECORD -> this.onCachedRecord(broadcast)
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Must be called before a read. It turns processing back on and sets the state to Idle, which
     * sendRecords needs to publish the no-records result. It also cancels any pending timeout and
     * resets the counters.
     */
    fun start() {
        this.isDone = true
        this.mutableState.value = ConnectionInfo.Idle
        this.cancelTimeout()
        this.reset()
    }
}
