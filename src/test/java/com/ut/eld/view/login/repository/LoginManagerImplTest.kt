/*
 * Runs LoginManager and the session repository against the back-office server. The tests cover how
 * each server answer maps to a LoginResult or a LoginApiFailure, and what stays in Pref
 * afterwards. The last test shows that when the server is unreachable, a login with the earlier
 * password continues on the stored session and driver, while a different password fails and clears
 * the session.
 */
package com.ut.eld.view.login.repository

import app.session.LoginRemoteDataSource.LoginApiResult.LoginApiFailure
import app.session.LoginResult
import app.session.LoginServiceFactory
import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.api.RetrofitManager
import com.ut.eld.shared.Pref
import errors.LoginErrorCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginManagerImplTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = BackOfficeServer()

    @Before
    fun setUp() {
        server.startForApp()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The first login argument is always null here. force is passed straight through.
     */
    private fun login(user: String, password: String, force: Boolean = false) =
        runBlocking { app.loginManager.login(null, user, password, force) }

    /**
     * Calls the repository directly, bypassing LoginManager, so the raw LoginApiFailure can be
     * compared.
     */
    private fun sessionRepository() = LoginServiceFactory.create(RetrofitManager.getApi())

    @Test
    fun `an unparsable driver id or an empty session id is a failure with code Error`() {
        assertEquals(LoginApiFailure(LoginErrorCode.Error, "Failed to obtain session"), sessionRepository().loginNow(null, "legacy", "legacy1", false))
        server.emptySession = true
        // Both cases end with the same code and message, so the caller cannot tell them apart.
        assertEquals(LoginApiFailure(LoginErrorCode.Error, "Failed to obtain session"), sessionRepository().loginNow(null, "john", "secret1", false))
    }

    @Test
    fun `wrong credentials, no ELD access and a logon elsewhere end with their error codes`() {
        assertEquals(LoginErrorCode.WrongCredentials, (login("john", "nope") as LoginResult.LoginError).errorCode)
        assertEquals(LoginErrorCode.FeatureAccessDenied, (login("noeld", "noeld1") as LoginResult.LoginError).errorCode)
        // An open session for driver 102 on another device makes mary's login a concurrent logon.
        // Forcing it then succeeds and takes over as driver 102.
        server.openSession("102", deviceId = "another-phone")
        val concurrent = login("mary", "secret2") as LoginResult.LoginError
        assertEquals(LoginErrorCode.ConcurrentLogon, concurrent.errorCode)
        assertEquals("The driver is logged in on another device", concurrent.message)
        assertEquals("", Pref.getSessionId())

        assertEquals(LoginResult.LoginSuccess, login("mary", "secret2", force = true))
        assertEquals(102L, app.sessionDataUseCase.driverId())
    }

    @Test
    fun `any other failure goes on with the stored session and the driver info kept on the device`() {
        assertEquals(LoginResult.LoginSuccess, login("john", "secret1"))
        assertEquals(1, server.requests.count { it == "GET api/history" }) // the same phone: no history reset
        val session = Pref.getSessionId()
        // Stopping the server makes every later request fail without a server answer.
        server.stop()

        assertEquals(LoginResult.LoginSuccess, login("john", "secret1"))
        assertEquals(session, app.sessionDataUseCase.currentSessionId())
        assertEquals(101L, app.sessionDataUseCase.driverId())

        // The error has no code, and the stored session id is cleared.
        val failure = login("john", "other") as LoginResult.LoginError
        assertEquals(null, failure.errorCode)
        assertEquals("", Pref.getSessionId())
    }
}
