/*
 * Starts the device hub as a foreground service, and stops it only while its running flag is set.
 */
package com.ut.eld.services

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts (in the foreground) and stops the device hub (DevicesService). */
object ServiceHelper {
    @JvmStatic
    fun ensureStarted(context: Context) {
        // startForegroundService obliges the service to call startForeground shortly afterwards,
        // which AbsService.onCreate does.
        ContextCompat.startForegroundService(context, Intent(context, DevicesService::class.java))
    }

    @JvmStatic
    fun ensureStopped(context: Context) {
        if (DevicesService.isRunning) DevicesService.stop(context)
    }
}
