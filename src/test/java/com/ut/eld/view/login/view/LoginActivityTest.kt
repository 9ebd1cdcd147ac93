/*
 * Drives LoginActivity against the back-office server. Every test must first answer the location
 * disclosure dialog before typing credentials. Approving requests fine location permission, and
 * cancelling requests nothing. A known driver's login starts MainActivity and stores the server's
 * single session in both Pref and the session use case. A wrong password shows the server's
 * message and leaves no session on either side.
 */
package com.ut.eld.view.login.view

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.R
import com.ut.eld.shared.Pref
import com.ut.eld.view.main.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = BackOfficeServer()
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        server.startForApp()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The dialog is looked up by the tag equal to its class's simple name. Null means it is not
     * showing.
     */
    private fun disclosure() =
        activity.supportFragmentManager.findFragmentByTag(LocationDisclosureDialogFragment::class.java.simpleName)

    /**
     * Idling lets the dismissal complete before checking that the dialog is gone.
     */
    private fun answerDisclosure(buttonId: Int) {
        disclosure()!!.requireView().findViewById<Button>(buttonId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(disclosure())
    }

    private fun logIn(user: String, password: String) {
        activity.findViewById<EditText>(R.id.et_user_name).setText(user)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        val button = activity.findViewById<Button>(R.id.btn_login)
        button.performClick()
        // The loop waits until the login button is enabled again, or for at most 15 s. do-while
        // runs the Looper at least once, even if the click never disabled the button.
        val deadline = System.currentTimeMillis() + 15_000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!button.isEnabled && System.currentTimeMillis() < deadline)
    }

    @Test
    fun `disclosure first, then a known driver logs in and the main screen opens`() {
        answerDisclosure(R.id.approve_button)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        logIn("john", "secret1")

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // single() also fails if the login opened more than one session.
        val session = server.sessions.values.single()
        assertEquals(session.id, Pref.getSessionId())
        assertEquals(session.id, app.sessionDataUseCase.currentSessionId())
        assertEquals(101L, app.sessionDataUseCase.driverId())
        // Every history event loaded after login belongs to driver 101.
        assertEquals(app.historyRepository.events.value.map { it.driverId }.distinct(), listOf("101"))
    }

    @Test
    fun `a wrong password shows the server's message and stores no session`() {
        answerDisclosure(R.id.cancel_button)
        assertNull(shadowOf(activity).lastRequestedPermission)

        logIn("john", "wrong")

        assertEquals("Wrong user name or password", activity.findViewById<TextView>(R.id.tv_login_error).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("", Pref.getSessionId())
        assertTrue(server.sessions.isEmpty())
    }
}
