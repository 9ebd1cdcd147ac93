/*
 * Sends a new VIN to the server and, once the server accepts it, writes it to the current vehicle,
 * to today's driver profile and to VinStore. updateVin accepts work only when three conditions
 * hold: the session has no unsynced SessionLogin event, no task is already running, and the
 * current vehicle reads its VIN automatically. Accepted work runs on a single-thread executor, off
 * the caller's thread. The isWorking flag is shared between the caller and that executor thread,
 * and the task clears it as its last step.
 */
package com.ut.eld.data.repository

import com.ut.eld.api.Resource
import com.ut.eld.api.RetrofitManager
import com.ut.eld.api.body.VinParams
import com.ut.eld.data.UserData
import com.ut.eld.shared.DateTimeUtil
import com.ut.eld.shared.Logger
import com.ut.eld.shared.Pref
import com.ut.eld.shared.VinValidator
import com.ut.eld.view.Loggable
import com.ut.eld.view.tab.profile.data.model.Profile
import com.ut.eld.view.tab.profile.view.ProfileRepository
import app.vehicles.repository.VehicleRepository
import tellelor.LocalDataSource
import session.SessionDataUseCase
import status.DutyStatus
import telemetry.VinStore
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

class UpdateVinUseCaseImpl(
    private val profileRepository: ProfileRepository,
    private val vehicleRepository: VehicleRepository,
    private val sessionDataUseCase: SessionDataUseCase,
    private val localDataSource: LocalDataSource
) : UpdateVinUseCase, Loggable {

    /**
     * Set by updateVin on the caller's thread and cleared at the end of the queued task, so
     * accepted updates do not overlap.
     */
    private var isWorking: Boolean = false
    /**
     * Has one worker thread, so queued VIN saves run one after another and never at the same time.
     */
    private val vinExecutor = Executors.newSingleThreadExecutor()

    override fun updateVin(vin: String) {

        val isManualVin = !UserData.currentVehicle.isAutoVin()
        val sessions = localDataSource.getNotSyncedEvents(sessionDataUseCase.getSession())
        // Any SessionLogin event for the current session that is still unsynced blocks the update.
        val isSessionLoginNotSynced = sessions.any { it.getEventType() == DutyStatus.SessionLogin }
        logToFile("updateVin: $vin | isWorking: $isWorking | isManualVin: $isManualVin | isSessionLoginNotSynced: $isSessionLoginNotSynced")

        // All three conditions must hold; for example, on a manual-VIN vehicle every call is only
        // logged and then dropped.
        if (!isSessionLoginNotSynced && !isWorking && !isManualVin) {
            // Set before the task is queued, so a second call made before it starts is dropped.
            isWorking = true
            vinExecutor.execute {
                // An invalid VIN skips the network call and only logs.
                if (VinValidator.isVinValid(vin)) {
                    val vinParams = VinParams(vin)
                    val resource = Resource.fromCall(RetrofitManager.getApi().saveVin(vinParams.toRequestBody(), vinParams.buildCheckSum()))
                    logToFile(resource.inspect())

                    // Local state changes only after the server accepts the VIN, so a failed call
                    // leaves the vehicle, the profile and VinStore unchanged.
                    if (resource.isSuccessfull()) {
                        updateVehicleVin(vin = vin)
                        updateProfileVin(vin = vin)
                        VinStore.setCurrentVin(vin)
                    }
                } else {
                    logToFile("updateVin: isVinValid - false")
                }
                isWorking = false
            }
        }
    }

    /**
     * Looks up the profile by driver id and the home-time date key; if no profile exists for
     * today, only a log line is written.
     */
    private fun updateProfileVin(vin: String) {
        val currentDriverId: Long = Pref.getDriverIdL()
        val currentDate = DateTimeUtil.homeTimeNowAsStringKey()
        val currentProfile: Profile? = profileRepository.getByDriveIdAndKeyOrNull(currentDriverId, currentDate, false)
        if (currentProfile != null) {
            currentProfile.vin = vin
            profileRepository.updateLocallySync(currentProfile, save = true, overrideMetaData = false)
        } else {
            logToFile("updateProfileVin: null profile for current date in DB. VIN $vin")
        }
    }

    private fun updateVehicleVin(vin: String) {

        // The in-memory VIN and vehicle are replaced first, so the repository persists the copy
        // that carries the new VIN.
        UserData.currentVin = vin
        UserData.currentVehicle = UserData.currentVehicle.copy(vin = vin)

        // Blocks the executor thread until the suspend update returns, so the profile and VinStore
        // are written only after the vehicle is persisted.
        runBlocking {
            vehicleRepository.updateVehicle(UserData.currentVehicle)
        }

        Logger.d("CheckVin", "updateVehicleVin: realm  updateVehicleVin: done!")
        log("updateVehicleVin: done!")
    }

}
