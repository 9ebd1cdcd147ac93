/*
 * Checks the unidentified-driving path from raw tracker records to stored events.
 * UnidentifiedDrivingWork.enqueue hands the records to a worker on the test WorkManager, and the
 * test polls the unidentified-event table for vehicle 501 until the result appears. A second test
 * runs the worker with no input and reads its failure message. A third calls
 * UnidentifiedEventFilter and the use case's publish step directly. setUp must run first, because
 * the driver id 101 and vehicle id 501 it sets are what the stored event carries and what the DAO
 * query uses.
 */
package com.ut.eld.workers

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.events.DrivingEvent
import app.unidentified.UnidentifiedEventFilter
import com.ut.eld.App
import com.ut.eld.api.model.UnidentifiedDrivingEventDto
import com.ut.eld.shared.Pref
import com.ut.eld.view.chat.core.room.EldEventEntity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import records.CachedRecord
import records.EventType
import status.DutyStatus

@RunWith(RobolectricTestRunner::class)
class UnidentifiedDrivingTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The milliseconds are zeroed so every derived timestamp is a whole second, which is what the
     * start and end times are compared against.
     */
    private val now = DateTime.now().withMillisOfSecond(0)

    @Before
    fun setUp() {
        // The synchronous executor makes WorkManager run its internal tasks on the calling thread
        // for these tests.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.sessionDataUseCase.setDriverId(101)
        Pref.setSelectedVehicleId("501")
    }

    /**
     * Builds a CachedRecord with a sequence, event type, time and odometer in miles; every record
     * shares one location string.
     */
    private fun record(seq: Int, type: EventType, time: DateTime, odometer: Float) = CachedRecord().apply {
        setSequence(seq)
        setEventType(type)
        setTimestamp(time)
        setDistanceMiles(odometer)
        setLocation("40.712800,-74.006000")
    }

    /**
     * Reads back, as DTOs, what the worker stored for vehicle 501.
     */
    private fun stored() = app.database.unidentifiedEventDao().findByVehicleId(501).map { it.toDto() }

    @Test
    fun `adapter records become one published event of 12_5 and a 45 s pair is filtered out`() {
        val start = now.minusMinutes(30)
        // Worked case: the first pair drives 1012.5 - 1000 = 12.5 miles in 2 minutes and becomes
        // the one event; the second pair lasts 45 s and covers 0.5 miles, and the test expects it
        // to be dropped.
        val records = listOf(
            record(1, EventType.StartDriving, start, 1000.0f),
            record(2, EventType.StopDriving, start.plusMinutes(2), 1012.5f),
            record(3, EventType.StartDriving, start.plusMinutes(10), 1012.5f),
            record(4, EventType.StopEngine, start.plusMinutes(10).plusSeconds(45), 1013.0f),
        )
        UnidentifiedDrivingWork.enqueue(app, records)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s, since the work may store its result after enqueue
        // returns; single() below then fails if no event or more than one arrived.
        while (stored().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)

        val event = stored().single()
        assertEquals(12.5f, event.distance)
        assertEquals(start.millis, event.startTime)
        assertEquals(start.plusMinutes(2).millis, event.endTime)
        assertEquals(101L, event.driverId)
        // The stored location gets a space after the comma.
        assertEquals("40.712800, -74.006000", event.locationFrom)
    }

    @Test
    fun `a work request without the records key fails with its message`() = runBlocking {
        // The worker is built without input data, so the records key is absent.
        val result = TestListenableWorkerBuilder<UnidentifiedDrivingRecordsWorker>(app).build().doWork()
        assertTrue(result is ListenableWorker.Result.Failure)
        assertEquals("Could not get input records data", result.outputData.getString("result_message_key"))
    }

    @Test
    fun `the filter drops short, empty, vehicle-less and already driven events`() {
        // The defaults describe an event that passes the filter: 5 miles, vehicle 501, 2 minutes
        // long, starting an hour ago; each call below changes one field.
        fun dto(distance: Float = 5f, vehicle: Long = 501, minutes: Int = 2, start: DateTime = now.minusHours(1)) =
            UnidentifiedDrivingEventDto().apply {
                this.distance = distance; vehicleInternalId = vehicle
                startTime = start.millis; endTime = start.plusMinutes(minutes).millis
            }
        val ok = dto()
        val driven = dto(start = now.minusHours(2))
        // Expected outcome: zero distance, vehicle 0 and zero length are dropped, and the event
        // starting at the known DrivingEvent time is dropped as already driven. The one-minute
        // event is kept, so a single minute is long enough.
        val items = listOf(ok, dto(distance = 0f), dto(vehicle = 0), dto(minutes = 0), driven, dto(minutes = 1))
        val kept = UnidentifiedEventFilter().filter(items, listOf(DrivingEvent(now.minusHours(2))))
        assertEquals(listOf(ok, items.last()), kept)

        // A driving duty-status row at the driven event's start time makes publish drop that event
        // too, and publish returns only what it kept.
        app.database.eldEventDao().insert(EldEventEntity(driverId = 0, status = DutyStatus.Driving, time = driven.startTime))
        assertEquals(listOf(ok), app.unidentifiedDrivingUseCase.publish(listOf(ok, driven)))
    }
}
