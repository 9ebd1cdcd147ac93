/*
 * Checks the driver settings repository through the application's own instance under Robolectric.
 * Settings created for a driver keep their flag and password updates. settingsFlow emits the row
 * of whichever driver the session holds, and null while that driver has no row. Calling the
 * credentials method again for the same driver replaces the stored password.
 */
package app.driversettings

import com.ut.eld.App
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriverSettingsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The getter reads the repository from the application on every use.
     */
    private val repo get() = app.driverSettingsRepository

    @Test
    fun `settings are kept per session driver and the flow follows the session`() = runBlocking {
        app.sessionDataUseCase.setDriverId(7)
        // The returned row carries the password passed in.
        val created = repo.getOrCreateByIdAndCredentials(7, "anna", "pw1")
        assertEquals("pw1", created.password)
        repo.setAutoUpdateFirmware(true)
        repo.setPowerUpOff(true)
        repo.setSixPin(true)
        repo.updatePassword("pw2")
        val stored = repo.settingsFlow.first()!!
        assertTrue(stored.isUseAutoUpdateFirmware && stored.powerUpOff && stored.isUse6pin)
        assertEquals("pw2", stored.password)

        app.sessionDataUseCase.setDriverId(8)
        // Driver 8 has no row yet, so the flow gives null until getOrCreateById creates one with
        // default flags.
        assertNull(repo.settingsFlow.first())
        assertFalse(repo.getOrCreateById(8).isUseAutoUpdateFirmware)
        assertEquals(8L, repo.settingsFlow.first()!!.driverId)
    }

    @Test
    fun `new credentials replace a stored password`() {
        repo.getOrCreateByIdAndCredentials(9, "bob", "old")
        repo.getOrCreateByIdAndCredentials(9, "bob", "new")
        assertEquals("new", repo.getOrCreateById(9).password)
    }
}
