/*
 * Splits records into chunks and serializes each with a Gson that handles DateTime. It then
 * enqueues one one-time worker per chunk in a single call. A chunk closes only at a stop record
 * once it holds at least CHUNK_SIZE records, so a chunk can run longer than that.
 */
package com.ut.eld.workers

import android.content.Context
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.GsonBuilder
import org.joda.time.DateTime
import records.CachedRecord
import records.EventType
import serialization.DateTimeJsonAdapter

/** Hands an adapter's stored records to [UnidentifiedDrivingRecordsWorker] as the JSON it parses. */
object UnidentifiedDrivingWork {

    private val gson = GsonBuilder().registerTypeAdapter(DateTime::class.java, DateTimeJsonAdapter()).create()

    fun toJson(records: List<CachedRecord>): String = gson.toJson(records)

    /**
     * An empty read has nothing to pair, so no work is enqueued for it. Work input is limited to
     * 10 KB, so long reads go in several requests, each ending after a stop record (pairs stay whole).
     * WorkManager is set up on first use when no initializer ran (library manifests are not merged here).
     */
    @Synchronized
    fun enqueue(context: Context, records: List<CachedRecord>) {
        // Starts with one empty chunk. Empty input leaves it empty, and the filter below drops it.
        val chunks = mutableListOf(mutableListOf<CachedRecord>())
        records.forEach {
            chunks.last() += it
            val isStop = it.eventType() == EventType.StopDriving || it.eventType() == EventType.StopEngine
            // Example: 45 records with stops at indexes 10 and 42. At index 10 the chunk holds 11,
            // so no split. At index 42 it holds 43, so a new chunk starts and the last 2 records
            // go into it.
            if (isStop && chunks.last().size >= CHUNK_SIZE) chunks += mutableListOf<CachedRecord>()
        }
        val requests = chunks.filter { it.isNotEmpty() }.map {
            OneTimeWorkRequestBuilder<UnidentifiedDrivingRecordsWorker>()
                .setInputData(workDataOf(UnidentifiedDrivingRecordsWorker.EXTRA_ELD_RECORDS to toJson(it)))
                .build()
        }
        if (requests.isEmpty()) return
        // initialize throws if WorkManager is already set up; the check and @Synchronized keep two
        // callers from both initializing.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        WorkManager.getInstance(context).enqueue(requests)
    }

    /**
     * Counts records, not bytes.
     */
    private const val CHUNK_SIZE = 40
}
