/*
 * Runs the application's remote data source against a local BackOfficeServer, which is started
 * before each test, holds a session opened for driver 101, and is stopped after the test. The
 * first test reads driver and unidentified history for given dates and reassigns an unidentified
 * drive to the driver. It then checks where the claimed event appears and what the server
 * recorded. The second test checks the server's refusals: an unknown event id, a wrong checksum,
 * and an expired session.
 */
package app.eld2

import app.eld2.EldRemoteDataSourceContract.HistoryMode
import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.api.Resource
import com.ut.eld.api.RetrofitManager
import com.ut.eld.api.body.DayHistoryParams
import com.ut.eld.shared.Pref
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

@RunWith(RobolectricTestRunner::class)
class EldRemoteDataSourceTest {
    private val remote = (RuntimeEnvironment.getApplication() as App).eldRemoteDataSource
    private val server = BackOfficeServer()

    @Before
    fun setUp() {
        server.startForApp()
        // The session id goes into Pref, so the data source's requests carry it.
        Pref.saveSessionId(server.openSession("101"))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the uniqueId of each event for the dates, in server order; it throws when the
     * response has no data or no events.
     */
    private fun ids(mode: HistoryMode, vararg dates: String) = remote.getHistoryForDates(mode, *dates).data!!.events!!.map { it.uniqueId }

    @Test
    fun `history for two dates, and a reassignment shows in the next read`() {
        assertEquals(listOf("h-1", "h-2", "h-3"), ids(HistoryMode.Driver, "2024-03-04", "2024-03-05"))
        assertEquals(listOf("u-1"), ids(HistoryMode.Unidentified, "2024-03-05"))

        val claimed = remote.reassignDriving("101", "2024-03-05T13:15:00.000", "u-1", "2024-03-07T10:00:00.000", "my drive")
        assertTrue(claimed.isSuccessfull())

        val history = runBlocking { remote.fetchHistory() }.data!!.events!!
        // The claimed event now sits in the driver's history after h-3 and before h-4, carrying
        // the comment from the reassignment.
        assertEquals(listOf("h-1", "h-2", "h-3", "u-1", "h-4"), history.map { it.uniqueId })
        assertEquals("my drive", history[3].comment)
        // The claimed event no longer appears among the unidentified events for that date.
        assertEquals(emptyList<String>(), ids(HistoryMode.Unidentified, "2024-03-05"))
        assertEquals("101", server.reassignments.single().get("driverId").asString)
    }

    @Test
    fun `an unknown event, a wrong checksum or an expired session is refused`() {
        assertFalse(remote.reassignDriving("101", "2024-03-05T13:15:00.000", "nope", "2024-03-07T10:00:00.000", "").isSuccessfull())

        // This calls the API directly with checksum "0", bypassing the data source, to see the
        // server's refusal message.
        val wrongChecksum = Resource.fromCall(RetrofitManager.getApi().getEldHistoryForDatesV2(DayHistoryParams().toRequestBody(), "0", "driver"))
        assertEquals("Wrong checksum", wrongChecksum.message)

        // An unknown session id makes the server answer with the SessionExpired error code.
        Pref.saveSessionId("expired")
        val expired = runBlocking { remote.fetchHistory() }
        assertFalse(expired.isSuccessfull())
        assertEquals("SessionExpired", expired.serverStatus!!.errorCode)
    }
}
