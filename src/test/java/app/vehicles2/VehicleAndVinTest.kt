/*
 * Every test starts from a fresh session for driver 101 with vehicle 501 selected and UserData
 * cleared, and fetches vehicles before acting. VIN updates run on the use case's own executor.
 * drainVinUpdates waits on that executor before any assertion, so the server, the current vehicle,
 * the day's profile and VinStore are read only after the update task has run. The adapter test
 * reaches the same path through DevicesService instead.
 */
package app.vehicles2

import app.telemetry.waitFor
import backoffice.BackOfficeServer
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldDataRecord
import com.google.gson.JsonObject
import com.ut.eld.App
import com.ut.eld.data.UserData
import com.ut.eld.data.repository.UpdateVinUseCaseImpl
import com.ut.eld.services.DevicesService
import com.ut.eld.shared.DateTimeUtil
import com.ut.eld.shared.Pref
import core.BuildFlavor
import core.FirmwareStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import status.DutyStatus
import telemetry.VinStore
import java.util.concurrent.ExecutorService

/** Vehicles and the VIN update, through App against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class VehicleAndVinTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val repo = app.vehicleRepository
    private val server = BackOfficeServer()
    private val vin = "1M8GDM9AXKP042788"

    @Before
    fun setUp() {
        server.startForApp()
        app.sessionDataUseCase.setSessionId(server.openSession("101"))
        app.sessionDataUseCase.setDriverId(101)
        Pref.setSelectedVehicleId("501")
        UserData.clear()
    }

    @After
    fun tearDown() {
        server.stop()
        app.telematicsFeed.stop() // its timers outlive the test otherwise
    }

    @Test
    fun `served vehicles are stored, observed, the selected one is current, an update reads back`() = runBlocking {
        // Neither added entry has a numeric id. The expected ids, only 501 and 502, show that such
        // entries are skipped rather than failing the fetch.
        server.vehicles += JsonObject().apply { addProperty("id", "X-9") }
        server.vehicles += JsonObject().apply { addProperty("detail1", "no id") }
        assertTrue(repo.fetch().isSuccessfull())
        assertEquals(listOf(501L, 502L), repo.getAll().map { it.id })
        // Only the selected vehicle, 501, is observed as active at first. Setting flag2 on 502
        // later makes two active vehicles.
        assertEquals(listOf(501L), repo.observeActive().first().map { it.id })
        assertEquals("Truck 501", UserData.currentVehicle.detail1)

        repo.updateVehicle(repo.findById("502")!!.copy(detail1 = "Renamed", flag2 = true))
        assertEquals("Renamed", repo.findById("502")!!.detail1)
        assertEquals(2, repo.getAllActive().size)
    }

    private fun updateVin(value: String) {
        app.updateVinUseCase.updateVin(value)
        drainVinUpdates()
    }

    /**
     * vinExecutor is private, so reflection reads it. get() blocks until the empty task has run,
     * and the assertions rely on the earlier update having finished by then.
     */
    private fun drainVinUpdates() = (app.updateVinUseCase as UpdateVinUseCaseImpl).run {
        val executor = javaClass.getDeclaredField("vinExecutor").apply { isAccessible = true }.get(this)
        (executor as ExecutorService).submit {}.get()
    }

    @Test
    fun `the adapter's VIN is handed on through DevicesService`() {
        runBlocking { repo.fetch() }
        // VinStore is cleared first so the final assert can only pass through the VIN the adapter
        // sends.
        VinStore.setCurrentVin("")
        FirmwareStore.provider.setFlavor(BuildFlavor.IOSiX)
        Robolectric.buildService(DevicesService::class.java).create().startCommand(0, 1)
        waitFor("connected") { app.iosix.isConnected() }
        app.eldManager.play(EldDataRecord().apply { vin = this@VehicleAndVinTest.vin }, EldBroadcastTypes.ELD_DATA_RECORD)
        waitFor("VIN on the server") { server.vins.isNotEmpty() }
        drainVinUpdates()
        assertEquals(listOf("101" to vin), server.vins.toList())
        assertEquals(vin, VinStore.currentVin)
    }

    @Test
    fun `a valid VIN goes to the server, then to the vehicle, today's profile and VinStore`() {
        runBlocking { repo.fetch() }
        val day = DateTimeUtil.homeTimeNowAsStringKey()
        // Creates today's profile in advance so the update has a profile to write the VIN into.
        app.profileRepository.getByDriveIdAndKeyOrNull(101, day, createIfMissing = true)
        updateVin(vin)
        assertEquals(listOf("101" to vin), server.vins.toList())
        assertEquals(vin, UserData.currentVehicle.vin)
        assertEquals(vin, UserData.currentVin)
        assertEquals(vin, VinStore.currentVin)
        assertEquals(vin, app.profileRepository.getByDriveIdAndKeyOrNull(101, day, false)!!.vin)
    }

    @Test
    fun `an invalid VIN, a manual-VIN vehicle, an unsynced login or a refusal change nothing`() {
        runBlocking { repo.fetch() }
        // Only the refused request reaches the server, which the final filter shows as a single
        // POST. The invalid VIN, the vehicle with flag1 off, and the state after a SessionLogin
        // event send nothing.
        updateVin("11111111111111112")
        server.refused += "api/vin"
        updateVin(vin)
        assertEquals("", UserData.currentVehicle.vin)
        server.refused.clear()
        val auto = UserData.currentVehicle
        UserData.currentVehicle = auto.copy(flag1 = false)
        updateVin(vin)
        UserData.currentVehicle = auto
        app.eldEventsRepository.save(DutyStatus.SessionLogin, app.timeUseCase.now(), "", null)
        updateVin(vin)
        assertEquals(emptyList<Pair<String, String>>(), server.vins.toList())
        assertEquals("", UserData.currentVehicle.vin)
        assertEquals(listOf("POST api/vin"), server.requests.filter { it.endsWith("vin") })
    }
}
