/*
 * Holds nearly every app service as a lazy property, so each is built on first access and then
 * reused. A service's dependencies are built in turn as its initialiser reads them. onCreate sets
 * the static instance and then starts the compliance ticker, whose initialiser builds the
 * checkers, repositories and database it needs. Code that may run before onCreate should use
 * getInstanceOrNull, since getInstance throws then.
 */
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
 * joins them.
 */
class App : Application() {

    /**
     * The shared clock; many services below read now() and homeZone() from it.
     */
    val timeUseCase: TimeNowUseCase by lazy { TimeNowUseCaseImpl() }

    val sessionDataUseCase: SessionDataUseCase by lazy { SessionDataUseCaseImpl() }

    override fun onCreate() {
        super.onCreate()
        // Set before the ticker starts, so getInstance works for anything built from this point
        // on.
        instance = this
        // Touching complianceTicker here builds its whole dependency chain on the main thread
        // during startup.
        complianceTicker.start()
    }

    /** Drops app-wide cached state (after an app update): the server time. */
    fun invalidate() {
        timeUseCase.reset()
    }

    fun isNetworkAvailable(): Boolean {
        // Without the connectivity service, the network counts as unavailable.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        // When capabilities are known, only the INTERNET capability decides; validation is not
        // checked.
        if (capabilities != null) return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Fallback for when no capabilities are returned, for example with no active network: the
        // older NetworkInfo check.
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    internal val loginManager by lazy {
        com.ut.eld.view.login.repository.LoginManagerImpl(this, database, sessionDataUseCase)
    }

    val getDriverInfoUseCase by lazy { driverinfo.GetDriverInfoUseCase(this) }

    /**
     * The current date is the clock's now() shifted into its home zone.
     */
    val selectedDateUseCase by lazy { history.SelectedDateUseCase { timeUseCase.now().withZone(timeUseCase.homeZone()) } }

    val eldRemoteDataSource by lazy { app.eld2.EldRemoteDataSource(com.ut.eld.api.RetrofitManager.getApi()) }

    val historyRepository by lazy { history.HistoryRepository(eldRemoteDataSource) }

    val paperworkUploader by lazy { app.upload.PaperworkUploader() }

    /**
     * There is a single database instance, and every DAO below comes from it, so first use of any
     * DAO opens the database.
     */
    val database: com.ut.eld.view.chat.core.room.EldDatabase by lazy { com.ut.eld.view.chat.core.room.EldDatabase.create(this) }
    val eldEventsRepository by lazy { events.EldEventsRepository(database.eldEventDao(), sessionDataUseCase) }
    val logEldEventUseCase: usecases.LogEldEventUseCase? by lazy { usecases.LogEldEventUseCase(eldEventsRepository) }
    val logMdEventUseCase by lazy { datatransfer.LogMdEventUseCase(eldEventsRepository, timeUseCase) }
    val vehicleRepository: app.vehicles.repository.VehicleRepository by lazy {
        app.vehicles2.VehicleRepositoryImpl(database.vehicleDao(), app.vehicles.VehicleListFetcher(), sessionDataUseCase)
    }
    val profileRepository by lazy {
        // The lambda gives the repository the current time in epoch millis from the shared clock.
        com.ut.eld.view.tab.profile.view.ProfileRepository(database.profileDao()) { timeUseCase.now().millis }
    }
    val updateVinUseCase: com.ut.eld.data.repository.UpdateVinUseCase by lazy {
        com.ut.eld.data.repository.UpdateVinUseCaseImpl(
            profileRepository, vehicleRepository, sessionDataUseCase, tellelor.LocalDataSource(database.eldEventDao())
        )
    }
    /**
     * Events are read through the local DAO and uploaded through the event log uploader, both on
     * the shared clock.
     */
    val eventSyncRepository: eventsync.EventSyncRepository by lazy {
        eventsync.EventSyncRepository(
            sessionDataUseCase, timeUseCase, datasource.LocalEventDataSource(database.eldEventDao()),
            datasource.RemoteEventDataSource(tellelor.EventLogUploader(timeUseCase))
        )
    }
    val dataTransferChecker by lazy {
        // DataTransferRepository gets the app context and the same millis clock.
        datatransfer.DataTransferChecker(
            timeUseCase, logMdEventUseCase, datatransfer.DataTransferRepository(this) { timeUseCase.now().millis }
        )
    }
    val timingChecker: datatransfer.TimingChecker by lazy { datatransfer.TimingCheckerImpl(timeUseCase, logMdEventUseCase) }
    val locationStateRepository by lazy { LocationStateRepository(database.locationStateDao(), this) }
    val locationMalfunctionChecker: MalfunctionCheck by lazy {
        // The location check shares the location state store with the ticker and records through
        // the MD event use case.
        LocationMalfunctionChecker(logMdEventUseCase, eldEventsRepository, locationStateRepository, timeUseCase)
    }
    /** Runs the malfunction checks on the minute tick and feeds network changes to the data-transfer check. */
    val complianceTicker by lazy {
        // All checks run on one daemon thread named eld-checks, which does not hold up JVM exit.
        // SupervisorJob keeps one failing child from cancelling the others.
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

    /** The IOSiX adapter SDK and the wrapper that joins it to the app. */
    val eldManager: com.iosix.eldblelib.EldManager by lazy { com.iosix.eldblelib.EldManager.GetEldManager(this, "eld-iosix") }

    val iosix: app.telemetry.IosixWrapper by lazy {
        // The wrapper's log lines go to the app log with an [IOSIX] prefix.
        app.telemetry.IosixWrapper(this, eldManager) { logging.AppLogger.log("[IOSIX]: $it") }
    }

    val driverSettingsRepository: app.driversettings.DriverSettingsRepository by lazy {
        app.driversettings.DriverSettingsRepository(database.driverSettingsDao(), sessionDataUseCase)
    }

    /** The Pacific Track tracker and the Wireless Link GATT connection. */
    val pacificWrapper: pacific.PacificWrapper by lazy { pacific.PacificWrapper(this) }

    val wirelessLink: wireless.link.WirelessLinkConnection by lazy { wireless.link.WirelessLinkConnection(this) }

    /**
     * Pending telematics rows live in the database, and uploads go through the remote source using
     * the shared clock.
     */
    val telematicsRepository: app.telematics.TelematicsRepository by lazy {
        app.telematics.TelematicsRepositoryImpl(
            sessionDataUseCase, database.telematicsDao(), app.telematics.RemoteTelematicsDataSource(), timeUseCase
        )
    }
    /**
     * The manager is exposed only as the scheduler type that telematicsFeed needs.
     */
    val telematicsManager: app.telematics.TelematicsScheduler by lazy { app.telematics.TelematicsManager(telematicsRepository) }
    /**
     * The trigger is shared, and creating telematicsFeed registers the feed as its callback.
     */
    val telemetryTrigger by lazy { app.telemetry2.TelemetryTrigger(this) }
    /** DevicesService hands the adapter's live data here; the trigger's records go to [telematicsManager]. */
    val telematicsFeed by lazy { app.telematics.TelematicsFeed(telemetryTrigger, telematicsManager) }

    val reverseGeocodeProvider by lazy { app.unidentified.ReverseGeocodeProvider() }
    val unidentifiedDrivingUseCase by lazy {
        // The filter is a fixed UnidentifiedEventFilter, and both DAOs come from the same
        // database.
        app.unidentified.UnidentifiedDrivingUseCase(
            app.unidentified.UnidentifiedEventFilter(), database.eldEventDao(), database.unidentifiedEventDao()
        )
    }

    val hosCalculatorManager by lazy { com.ut.eld.hos.HosCalculatorManager(database, sessionDataUseCase, timeUseCase) }
    val analyticsManager: analytics.AnalyticsManager? by lazy { analytics.AnalyticsManager() }

    companion object {
        /**
         * Volatile, so threads other than main see the instance once onCreate sets it.
         */
        @Volatile
        private var instance: App? = null

        /**
         * Throws IllegalStateException when called before onCreate has run.
         */
        @JvmStatic
        fun getInstance(): App = instance ?: error("App not created yet")

        /** The App, or null before it is created (plain JVM code paths). */
        @JvmStatic
        fun getInstanceOrNull(): App? = instance
    }
}
