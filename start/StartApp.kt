/*
 * Walks the app from the login screen to the main screen and prints the visible text of each
 * screen, with BackOfficeServer answering for the whole run. The main looper is idled after every
 * step so that posted work runs. Robolectric only records startActivity and startService calls, so
 * the code reads them from the shadows and builds each activity and service itself. The server is
 * stopped in finally on every exit, including the early return when no main screen starts.
 */
package start

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backoffice.BackOfficeServer
import com.ut.eld.R
import com.ut.eld.view.login.view.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the back-office stand-in on loopback, then the app under Robolectric
 * from its launcher activity, printing what each screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = BackOfficeServer().startForApp()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            idle()
            print("Launcher screen", login)
            // The first fragment's view, if there is one, is the location disclosure; it is
            // printed and approved before the credentials are entered.
            val dialog = login.supportFragmentManager.fragments.firstOrNull()?.view
            if (dialog != null) {
                print("Location disclosure", dialog)
                dialog.findViewById<Button>(R.id.approve_button).performClick()
                idle()
            }
            login.findViewById<EditText>(R.id.et_user_name).setText("john")
            login.findViewById<EditText>(R.id.et_password).setText("secret1")
            login.findViewById<Button>(R.id.btn_login).performClick()
            // Polls for up to 15 s, idling the main looper every 50 ms, until a started intent has
            // a component.
            val deadline = System.currentTimeMillis() + 15_000
            var next = shadowOf(login).nextStartedActivity
            while (next?.component == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                idle()
                next = shadowOf(login).nextStartedActivity // the permission request comes first
            }
            // No such intent means login did not reach the main screen, so the login screen is
            // printed instead.
            if (next?.component == null) {
                print("Login screen after log in", login)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            idle()
            // Android would now run the services the main screen started (the HOS recalculation first).
            generateSequence { shadowOf(main.application).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val service = Class.forName(intent.component!!.className) as Class<Service>
                // Each recorded service is created and given one start command; generateSequence
                // stops at the first null.
                Robolectric.buildService(service, intent).create().startCommand(0, 1)
            }
            val shown = System.currentTimeMillis() + 3_000 // the recalculation answers from its own thread
            while (System.currentTimeMillis() < shown) {
                Thread.sleep(50)
                idle()
            }
            print("Main screen (logged in as john)", main)
        } finally {
            server.stop()
        }
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun print(title: String, activity: Activity) = print(title, activity.window.decorView)

    private fun print(title: String, root: View) {
        println("=== $title ===")
        walk(root, "")
    }

    private fun walk(view: View, indent: String) {
        // An invisible view hides its whole subtree as well.
        if (view.visibility != View.VISIBLE) return
        // EditText and Button are TextView subclasses, so they are matched first: an EditText
        // shows its hint and text, and a Button shows its text in angle brackets.
        val text = when (view) {
            is EditText -> "[${view.hint ?: ""}: ${view.text}]"
            is Button -> "<${view.text}>"
            is TextView -> view.text.toString()
            else -> ""
        }
        if (text.isNotBlank()) println(indent + text)
        // Children are printed two spaces deeper than their parent.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), "$indent  ")
    }
}
