package com.ut.eld

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import eld.EldConnection
import eld.location.LocationMalfunctionChecker
import eld.location.LocationStateRepository
import eld.location.MalfunctionCheck
import session.SessionDataUseCase
import session.SessionDataUseCaseImpl
import time.TimeNowUseCase
import time.TimeNowUseCaseImpl

/**
 * The Application and composition root: creates the app's repositories, use cases and managers and
 * joins them. Each area keeps its members in its own marked section.
 */
class App : Application() {

    // --- kernel ---
    val timeUseCase: TimeNowUseCase by lazy { TimeNowUseCaseImpl() }

    val sessionDataUseCase: SessionDataUseCase by lazy { SessionDataUseCaseImpl() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // --- area joins in onCreate (each area adds its lines below its own marker) ---
        // area A (api/login)
        // area B (data/checks/receivers)
        complianceTicker.start()
        // area C (iosix/devices)
        // area D (pacific/wirelesslink)
        // area E (telematics/unidentified/hos/main)
    }

    /** Drops app-wide cached state (after an app update): the server time and each area's caches. */
    fun invalidate() {
        timeUseCase.reset()
        // areas add their cache resets here
    }

    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (capabilities != null) return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
    // --- end kernel ---

    // --- area A (api/login) ---
    internal val loginManager by lazy {
        com.ut.eld.view.login.repository.LoginManagerImpl(this, database, sessionDataUseCase)
    }

    val getDriverInfoUseCase by lazy { driverinfo.GetDriverInfoUseCase(this) }

    val selectedDateUseCase by lazy { history.SelectedDateUseCase { timeUseCase.now().withZone(timeUseCase.homeZone()) } }

    val eldRemoteDataSource by lazy { app.eld2.EldRemoteDataSource(com.ut.eld.api.RetrofitManager.getApi()) }

    val historyRepository by lazy { history.HistoryRepository(eldRemoteDataSource) }

    val paperworkUploader by lazy { app.upload.PaperworkUploader() }
    // --- end area A ---

    // --- area B (data/checks/receivers) ---
    val database: com.ut.eld.view.chat.core.room.EldDatabase by lazy { com.ut.eld.view.chat.core.room.EldDatabase.create(this) }
    val eldEventsRepository by lazy { events.EldEventsRepository(database.eldEventDao(), sessionDataUseCase) }
    val logEldEventUseCase: usecases.LogEldEventUseCase? by lazy { usecases.LogEldEventUseCase(eldEventsRepository) }
    val logMdEventUseCase by lazy { datatransfer.LogMdEventUseCase(eldEventsRepository, timeUseCase) }
    val vehicleRepository: app.vehicles.repository.VehicleRepository by lazy {
        app.vehicles2.VehicleRepositoryImpl(database.vehicleDao(), app.vehicles.VehicleListFetcher(), sessionDataUseCase)
    }
    val profileRepository by lazy {
        com.ut.eld.view.tab.profile.view.ProfileRepository(database.profileDao()) { timeUseCase.now().millis }
    }
    val updateVinUseCase: com.ut.eld.data.repository.UpdateVinUseCase by lazy {
        com.ut.eld.data.repository.UpdateVinUseCaseImpl(
            profileRepository, vehicleRepository, sessionDataUseCase, tellelor.LocalDataSource(database.eldEventDao())
        )
    }
    val eventSyncRepository: eventsync.EventSyncRepository by lazy {
        eventsync.EventSyncRepository(
            sessionDataUseCase, timeUseCase, datasource.LocalEventDataSource(database.eldEventDao()),
            datasource.RemoteEventDataSource(tellelor.EventLogUploader(timeUseCase))
        )
    }
    val dataTransferChecker by lazy {
        datatransfer.DataTransferChecker(
            timeUseCase, logMdEventUseCase, datatransfer.DataTransferRepository(this) { timeUseCase.now().millis }
        )
    }
    val timingChecker: datatransfer.TimingChecker by lazy { datatransfer.TimingCheckerImpl(timeUseCase, logMdEventUseCase) }
    val locationStateRepository by lazy { LocationStateRepository(database.locationStateDao(), this) }
    val locationMalfunctionChecker: MalfunctionCheck by lazy {
        LocationMalfunctionChecker(logMdEventUseCase, eldEventsRepository, locationStateRepository, timeUseCase)
    }
    /** Runs the malfunction checks on the minute tick and feeds network changes to the data-transfer check. */
    val complianceTicker by lazy {
        datatransfer.ComplianceTicker(
            this, dataTransferChecker, timingChecker, locationMalfunctionChecker, locationStateRepository, timeUseCase,
            CoroutineScope(
                SupervisorJob() + java.util.concurrent.Executors.newSingleThreadExecutor { r ->
                    Thread(r, "eld-checks").apply { isDaemon = true }
                }.asCoroutineDispatcher()
            )
        )
    }
    val locationMapper by lazy { app.location.LocationMapper(sessionDataUseCase, timeUseCase) }
    val specialDrivingUseCase by lazy { driving.SpecialDrivingUseCase(this) }
    val bluetoothScanResultsRepository by lazy { bluetooth.BluetoothScanResultsRepository() }
    val eld by lazy { EldConnection() }
    // --- end area B ---

    // --- area C (iosix/devices) ---
    /** The IOSiX adapter SDK (stand-in in stubs/sdk) and the wrapper that joins it to the app. */
    val eldManager: com.iosix.eldblelib.EldManager by lazy { com.iosix.eldblelib.EldManager.GetEldManager(this, "eld-iosix") }

    val iosix: app.telemetry.IosixWrapper by lazy {
        app.telemetry.IosixWrapper(this, eldManager) { logging.AppLogger.log("[IOSIX]: $it") }
    }

    val driverSettingsRepository: app.driversettings.DriverSettingsRepository by lazy {
        app.driversettings.DriverSettingsRepository(database.driverSettingsDao(), sessionDataUseCase)
    }
    // --- end area C ---

    // --- area D (pacific/wirelesslink) ---
    /** The Pacific Track tracker (SDK stand-in in stubs/sdk) and the Wireless Link GATT connection. */
    val pacificWrapper: pacific.PacificWrapper by lazy { pacific.PacificWrapper(this) }

    val wirelessLink: wireless.link.WirelessLinkConnection by lazy { wireless.link.WirelessLinkConnection(this) }
    // --- end area D ---

    // --- area E (telematics/unidentified/hos/main) ---
    val telematicsRepository: app.telematics.TelematicsRepository by lazy {
        app.telematics.TelematicsRepositoryImpl(
            sessionDataUseCase, database.telematicsDao(), app.telematics.RemoteTelematicsDataSource(), timeUseCase
        )
    }
    val telematicsManager: app.telematics.TelematicsScheduler by lazy { app.telematics.TelematicsManager(telematicsRepository) }
    val telemetryTrigger by lazy { app.telemetry2.TelemetryTrigger(this) }
    /** DevicesService hands the adapter's live data here; the trigger's records go to [telematicsManager]. */
    val telematicsFeed by lazy { app.telematics.TelematicsFeed(telemetryTrigger, telematicsManager) }

    val reverseGeocodeProvider by lazy { app.unidentified.ReverseGeocodeProvider() }
    val unidentifiedDrivingUseCase by lazy {
        app.unidentified.UnidentifiedDrivingUseCase(
            app.unidentified.UnidentifiedEventFilter(), database.eldEventDao(), database.unidentifiedEventDao()
        )
    }

    val hosCalculatorManager by lazy { com.ut.eld.hos.HosCalculatorManager(database, sessionDataUseCase, timeUseCase) }
    val analyticsManager: analytics.AnalyticsManager? by lazy { analytics.AnalyticsManager() }
    // --- end area E ---

    companion object {
        @Volatile
        private var instance: App? = null

        @JvmStatic
        fun getInstance(): App = instance ?: error("App not created yet")

        /** The App, or null before it is created (plain JVM code paths). */
        @JvmStatic
        fun getInstanceOrNull(): App? = instance
    }
}
