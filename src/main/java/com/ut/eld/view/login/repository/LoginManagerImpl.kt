/*
 * Logs a driver in through the remote login service, stores the returned session and driver ids,
 * then fetches driver info and prepares local history state. login first clears the local HOS
 * table and then calls the login service. It returns at once on three credential or access errors;
 * otherwise it hands off to getDriverInfoLocalOrRemote, which decides the final LoginResult.
 * Session ids are kept both in Pref and in sessionUseCase, so they are written and cleared
 * together.
 */
package com.ut.eld.view.login.repository

import com.ut.eld.App
import com.ut.eld.api.RetrofitManager
import com.ut.eld.api.model.ELDLocation
import com.ut.eld.data.AndroidDevice
import com.ut.eld.shared.Pref
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.room.EldDatabase
import session.SessionDataUseCase
import driving.SpecialDrivingStatus
import driverinfo.DriverInfoResult
import errors.LoginErrorCode
import app.session.LoginRemoteDataSource
import app.session.LoginResult
import app.session.LoginServiceFactory

internal class LoginManagerImpl(
    private val app: App,
    private val database: EldDatabase,
    private val sessionUseCase: SessionDataUseCase,
) : Loggable {
    /**
     * Undoes storeSessionAndDriverIds by emptying both the stored session id and the session use
     * case.
     */
    private fun clearSessionAndDriverIds() {
        Pref.saveSessionId("")
        sessionUseCase.clear()
    }

    private fun storeSessionAndDriverIds(sessionId: String, driverId: Long) {
        Pref.saveSessionId(sessionId)
        sessionUseCase.setSessionId(sessionId)
        sessionUseCase.setDriverId(driverId)
    }
    override fun log(msg: String) {
        super.log("[SESSION]: $msg")
    }

    override fun logToFile(msg: String) {
        super.logToFile("[SESSION]: $msg")
    }

    suspend fun login(
        location: ELDLocation?,
        userName: String,
        password: String,
        isForceLogin: Boolean,
    ): LoginResult {
        logToFile("start")
        database.hosDao().clear()
        val loginService = LoginServiceFactory.create(RetrofitManager.getApi())
        return when (val result = loginService.login(location, userName, password, isForceLogin)) {
            is LoginRemoteDataSource.LoginApiResult.LoginApiFailure ->
                when (result.errorCode) {
                    // These three codes end the login at once with the server's message, or an
                    // empty one when it is null; any other failure code falls through to the
                    // driver-info step.
                    LoginErrorCode.WrongCredentials,
                    LoginErrorCode.ConcurrentLogon,
                    LoginErrorCode.FeatureAccessDenied ->
                        LoginResult.LoginError(result.errorCode, result.message ?: "")
                    else -> {
                        // Any other failure: continue with the previously stored session
                        sessionUseCase.setSessionId(Pref.getSessionId())
                        // No device uid comes back on failure, so isDifferentAndroidDevice is
                        // false and history is reset here only when isForceLogin is set.
                        getDriverInfoLocalOrRemote(userName, password, isDifferentAndroidDevice = false, isForceLogin = isForceLogin)
                    }
                }
            is LoginRemoteDataSource.LoginApiResult.LoginApiSuccess -> {
                storeSessionAndDriverIds(result.sessionId, result.driverId)
                // When the uid in the response differs from this device's UID, the history reset
                // below runs even without a forced login.
                val isDifferentAndroidDevice = result.deviceUid != AndroidDevice.UID
                getDriverInfoLocalOrRemote(userName, password, isDifferentAndroidDevice, isForceLogin)
            }
        }
    }

    private suspend fun getDriverInfoLocalOrRemote(
        userName: String,
        password: String,
        isDifferentAndroidDevice: Boolean,
        isForceLogin: Boolean,
    ): LoginResult =
        when (val result = app.getDriverInfoUseCase.fetch(userName, password)) {
            is DriverInfoResult.DriverInfoSuccess -> {
                Pref.setDriverCredentials(userName, password)
                sessionUseCase.setDriverId(result.info.driverId)
                app.selectedDateUseCase.initialize()
                app.historyRepository.sync()
                // The reset runs after sync, so it acts on the freshly synced history; either flag
                // alone triggers it.
                if (isForceLogin || isDifferentAndroidDevice) {
                    app.historyRepository.reset()
                }
                // The flag is true only when the current special driving status is
                // PersonalConveyance at this moment.
                Pref.setIsWaitingForPcConfirmation(app.specialDrivingUseCase.drivingStatus().value == SpecialDrivingStatus.PersonalConveyance)
                LoginResult.LoginSuccess
            }
            is DriverInfoResult.DriverInfoFailure -> {
                // Ids are cleared even when the login call itself succeeded, so a failed
                // driver-info fetch leaves no half-set session behind.
                clearSessionAndDriverIds()
                LoginResult.LoginError(errorCode = null, message = result.message)
            }
        }
}
