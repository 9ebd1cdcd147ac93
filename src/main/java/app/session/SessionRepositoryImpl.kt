/*
 * Logs a user in through the remote source and reduces the response to a success or failure
 * result. Each attempt reads the current push token and sends it with the credentials. A failed
 * call takes its error code from the server status, or falls back to a generic error.
 */
package app.session

import com.ut.eld.api.model.ELDLocation
import com.ut.eld.view.Loggable
import errors.LoginErrorCode

class SessionRepositoryImpl(
    private val remoteDataSource: SessionRemoteDataSource,
    private val pushTokenRepository: PushTokenRepository
) : LoginRemoteDataSource, Loggable {

    /**
     * Suspends but only delegates to the non-suspending `loginNow`, so the network call blocks the
     * calling thread.
     */
    override suspend fun login(location: ELDLocation?, userName: String, password: String, isForceLogin: Boolean): LoginRemoteDataSource.LoginApiResult {
        return loginNow(location, userName, password, isForceLogin)
    }

    override fun loginNow(location: ELDLocation?, userName: String, password: String, isForceLogin: Boolean): LoginRemoteDataSource.LoginApiResult {
        val resource = remoteDataSource.login(location, userName, password, pushTokenRepository.getPushToken(), isForceLogin)
        return if (resource.isSuccessfull) {
            // A successful call can still carry null data, which then yields the "Failed to obtain
            // session" failure; for example, id "abc" fails too.
            val loginResponse = resource.data
            val userId = loginResponse?.id?.toLongOrNull()
            val sessionId = loginResponse?.sessionId.orEmpty()
            // A missing device id becomes an empty string and does not block success.
            val deviceBase64EncodedId = loginResponse?.deviceBase64EncodedId.orEmpty()

            // Succeeds only if the user ID parses as a long and the session ID is not empty
            if (userId != null && sessionId.isNotEmpty()) LoginRemoteDataSource.LoginApiResult.LoginApiSuccess(userId, sessionId, deviceBase64EncodedId)
            else LoginRemoteDataSource.LoginApiResult.LoginApiFailure(LoginErrorCode.Error, "Failed to obtain session")
        } else LoginRemoteDataSource.LoginApiResult.LoginApiFailure(resource.serverStatus?.getStatus() ?: LoginErrorCode.Error, resource.message)
    }

    /**
     * Both overrides prefix "[SESSION]: " before passing the message to `Loggable`.
     */
    override fun log(msg: String) = super.log("[SESSION]: $msg")

    override fun logToFile(msg: String) = super.logToFile("[SESSION]: $msg")
}
