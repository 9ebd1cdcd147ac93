/*
 * Covers local saving and upload of duty-status events. setUp saves two events through the event
 * sync repository, and syncEvents uploads up to the given number of them to the BackOfficeServer.
 * observeEvents shows what stays in the local table, along with its unsynced count. The server
 * records each uploaded event as JSON and can refuse a path, which shows what happens to the rows
 * when an upload fails.
 */
package eventsync

import backoffice.BackOfficeServer
import com.ut.eld.App
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import status.DutyStatus

/** Events saved locally, uploaded through the event log API to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventSyncRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val repo = app.eventSyncRepository
    private val server = BackOfficeServer()

    @Before
    fun setUp() {
        server.startForApp()
        app.sessionDataUseCase.setSessionId(server.openSession("101"))
        app.sessionDataUseCase.setDriverId(101)
        repo.saveEvent(DutyStatus.DutyOn, "Pre-trip")
        repo.saveEvent(DutyStatus.Driving, "")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Takes the first emission of the driver's event flow, with the rows and unsynced count at
     * that moment.
     */
    private fun rows() = runBlocking { repo.observeEvents(101).first() }

    @Test
    fun `two saved events are uploaded and cleared locally`() {
        assertEquals(2, rows().unsyncedCount)
        // The argument caps the batch; with 10 both rows go and the returned count is 2.
        assertEquals(2, repo.syncEvents(10))
        // The order on the server follows the save order.
        assertEquals(listOf("DutyOn", "Driving"), server.events.map { it.get("status").asString })
        assertEquals("Pre-trip", server.events[0].get("comment").asString)
        assertFalse(repo.hasUnsyncedEvents())
        // the latest row stays (synced), the ones before it are deleted
        assertEquals(listOf(DutyStatus.Driving to false), rows().events.map { it.eventType to it.needsSync })
    }

    @Test
    fun `a refused upload keeps the events for the next call`() {
        server.refused += "api/events"
        // A refused upload returns 0 and leaves both rows unsynced.
        assertEquals(0, repo.syncEvents(10))
        assertTrue(repo.hasUnsyncedEvents())
        assertEquals(2, rows().unsyncedCount)
        server.refused.clear()
        // A batch size of 1 uploads only the older event, leaving one unsynced.
        assertEquals(1, repo.syncEvents(1))
        assertEquals(1, rows().unsyncedCount)
    }
}
