/*
 * Declares the server login: login suspends and loginNow blocks. Both return either the driver,
 * session and device ids, or an error code with an optional message.
 */
package app.session

import com.ut.eld.api.model.ELDLocation
import errors.LoginErrorCode

interface LoginRemoteDataSource {
    suspend fun login(location: ELDLocation?, userName: String, password: String, isForceLogin: Boolean): LoginApiResult

    fun loginNow(location: ELDLocation?, userName: String, password: String, isForceLogin: Boolean): LoginApiResult

    sealed class LoginApiResult {
        data class LoginApiSuccess(val driverId: Long, val sessionId: String, val deviceUid: String) : LoginApiResult()
        data class LoginApiFailure(val errorCode: LoginErrorCode, val message: String?) : LoginApiResult()
    }
}
