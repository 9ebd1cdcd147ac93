/*
 * Listens for the system broadcast sent when this app's package is replaced, then resets the
 * cached user data, marks it empty and invalidates the App instance.
 */
package com.ut.eld.gpstab.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ut.eld.App
import com.ut.eld.data.UserData
import com.ut.eld.view.Loggable

class PackageUpdatedIntentReceiver : BroadcastReceiver(), Loggable {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_MY_PACKAGE_REPLACED == action) {
            // Any exception from the reset is caught here and does not leave onReceive.
            try {
                logToFile(message = "APP UPDATED TO 5.1.0")
                UserData.clear()
                UserData.empty = true

                App.getInstance().invalidate()
            } catch (ignored: Exception) {

            }
        }
    }
}
