/*
 * Base class for the app's foreground services. onCreate creates the shared low-importance
 * channel, then promotes the service with an ongoing notification. Subclasses must therefore call
 * super.onCreate.
 */
package com.ut.eld.shared

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import androidx.core.app.NotificationCompat
import com.ut.eld.App
import com.ut.eld.R

/** A foreground service of the app: posts its ongoing notification when created. */
abstract class AbsService : Service() {

    val app: App get() = application as App

    override fun onCreate() {
        super.onCreate()
        // Recreating an existing channel does not duplicate it, so every service can run this.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.kernel_service_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.kernel_service_running))
            .setOngoing(true)
            .build()
        // The id masks the class-name hash to 0..32767 and adds 1, so it is never 0, which
        // startForeground rejects.
        startForeground(notificationId(), notification)
    }

    /** One notification per service class. */
    private fun notificationId(): Int = (javaClass.name.hashCode() and 0x7fff) + 1

    companion object {
        const val CHANNEL_ID = "eld_services"
    }
}
