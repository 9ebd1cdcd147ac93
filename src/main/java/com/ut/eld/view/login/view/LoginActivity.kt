/*
 * onCreate registers the disclosure-result handler before the dialog may be shown, then wires the
 * button. A tap disables the button and runs LoginManager.login on the IO dispatcher. The call
 * passes the last GPS fix, or null without permission. Back on the main thread the button is
 * re-enabled, then the screen either opens MainActivity and finishes or shows the error text. The
 * requested permission only matters for later logins, because each login checks it afresh.
 */
package com.ut.eld.view.login.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.session.LoginResult
import com.ut.eld.App
import com.ut.eld.R
import com.ut.eld.api.model.ELDLocation
import com.ut.eld.view.Loggable
import com.ut.eld.view.main.view.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: the location disclosure first (Approved asks for the location permission, Canceled
 * goes on without it), then user name, password and the log-in button. Success opens the main
 * screen; an error shows its message here.
 */
class LoginActivity : AppCompatActivity(), Loggable {

    private lateinit var userName: EditText
    private lateinit var password: EditText
    private lateinit var loginButton: Button
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        userName = findViewById(R.id.et_user_name)
        password = findViewById(R.id.et_password)
        loginButton = findViewById(R.id.btn_login)
        errorText = findViewById(R.id.tv_login_error)

        // Runs on every creation, including recreations where the dialog is not shown again.
        LocationDisclosureDialogFragment.handleResult(this) { result ->
            log("location disclosure: $result")
            if (result == LocationDisclosureDialogFragment.LocationDisclosureResult.Approved) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION)
            }
        }
        // Shown only on first creation; after recreation the fragment manager restores the dialog.
        if (savedInstanceState == null) LocationDisclosureDialogFragment.show(supportFragmentManager)

        loginButton.setOnClickListener { login() }
    }

    private fun login() {
        val app = application as App
        // The name is trimmed but the password is passed as typed, so spaces inside it are kept.
        val name = userName.text.toString().trim()
        val pass = password.text.toString()
        // Blocks repeated taps while a request is in flight.
        loginButton.isEnabled = false
        errorText.text = ""
        lifecycleScope.launch {
            // lastLocation also runs on the IO thread, inside this block.
            val result = withContext(Dispatchers.IO) { app.loginManager.login(lastLocation(), name, pass, isForceLogin = false) }
            // Re-enabled before branching, so this also happens on success just before finish.
            // lifecycleScope cancels the coroutine if the activity is destroyed.
            loginButton.isEnabled = true
            when (result) {
                is LoginResult.LoginSuccess -> {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
                is LoginResult.LoginError -> errorText.text = result.message
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastLocation(): ELDLocation? {
        // Without the permission, login still goes ahead with a null location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider's cached fix is used, and it is null when none is cached.
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { ELDLocation(it.latitude, it.longitude) }
    }

    private companion object {
        const val RC_LOCATION = 7
    }
}
