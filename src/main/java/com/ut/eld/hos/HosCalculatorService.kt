/*
 * A foreground service that runs hosCalculatorManager.recalculate on a background HandlerThread
 * and announces each finished run with a local ACTION_HOS_REFRESHED broadcast. Runs are triggered
 * in two ways. Start intents can carry a request key, which is echoed in the broadcast. The system
 * minute tick triggers a run only if no run has finished within the last minute. onCreate starts
 * the thread and registers the tick receiver, and onDestroy undoes both in reverse order. The
 * working flag and lastRunTime are shared between the main thread and the handler thread, and new
 * requests are skipped while a run is underway.
 */
package com.ut.eld.hos

import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ut.eld.App
import com.ut.eld.shared.AbsService
import com.ut.eld.shared.Logger
import com.ut.eld.view.Loggable
import java.util.concurrent.TimeUnit

class HosCalculatorService : AbsService(), Loggable {

    companion object ServiceLauncher {

        fun launch(context: Context) {
            ServiceLauncher.launchWithRequest(context, null)
        }

        /**
         * Start failures are caught and logged instead of thrown. On Android S and later, a
         * ForegroundServiceStartNotAllowedException also records an analytics event.
         */
        fun launchWithRequest(context: Context, requestKey: String?) {
            runCatching {
                val intent = Intent(
                    context, HosCalculatorService::class.java
                )
                if (requestKey != null) {
                    intent.putExtra("ARG_REQUEST_KEY", requestKey)
                }
                ContextCompat.startForegroundService(context, intent)
            }.onFailure { error ->
                Logger.logToFileNew(
                    "HosCalculatorService",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The S check comes first because
                        // ForegroundServiceStartNotAllowedException exists only from API 31.
                        buildString {
                            if (error is ForegroundServiceStartNotAllowedException) {
                                (context.applicationContext as? App)?.analyticsManager?.logEvent(
                                    "FOREGROUND" to "HosCalculatorService: start not allowed"
                                )
                            }
                            append("EXCEPTION: $error")
                        }
                    } else {
                        error.toString()
                    }
                )
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HosCalculatorService::class.java))
        }
    }

    /**
     * Lazy, so every access returns the same HandlerThread; it is created on first use in
     * onCreate.
     */
    private val handlerThreadLazy = lazy {
        HandlerThread("HosCalculatorService")
    }
    private var serviceHandler: ServiceHandler? = null

    private var clockReceiver: BroadcastReceiver? = null
    private var working = false
    /**
     * A value of -1 means no run has finished since the service was created, and the tick receiver
     * treats that as never having run.
     */
    private var lastRunTime = -1L
    /**
     * Holds the key of the latest start intent and is cleared after each run; the message carries
     * its own copy for the broadcast.
     */
    private var requestKey: String? = null

    private fun getHandlerThread(): HandlerThread {
        return handlerThreadLazy.value
    }

    /**
     * The thread must be started before its looper is read, because getLooper returns null for a
     * thread that is not alive.
     */
    private fun startHandlerThread() {
        getHandlerThread().start()
        val serviceLooper = getHandlerThread().looper
        serviceHandler = ServiceHandler(serviceLooper)
    }

    private fun stopHandlerThread() {
        // quitSafely lets messages that are already due finish before the looper stops.
        getHandlerThread().quitSafely()
        getHandlerThread().interrupt()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        startHandlerThread()
        registerClockReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterClockReceiver()
        stopHandlerThread()
    }

    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        if (null != intent) {
            // While a run is in progress, the start request is only logged and its request key is
            // dropped.
            if (!working) {
                val message = Message()
                if (intent.hasExtra("ARG_REQUEST_KEY")) {
                    requestKey = intent.getStringExtra("ARG_REQUEST_KEY")
                    // The key goes into the message bundle, so the broadcast after the run reports
                    // the key of the request that triggered it, even if the field changes
                    // meanwhile.
                    message.data = bundleOf("ARG_REQUEST_KEY" to requestKey)
                } else {
                    requestKey = null
                }
                log("send handler message")
                serviceHandler?.sendMessage(message)

            } else {
                log("working")
            }
        }

        return START_NOT_STICKY or START_REDELIVER_INTENT
    }

    private fun sendRefreshBroadcast(msg: Message) {
        val intent = Intent("ACTION_HOS_REFRESHED")
        // Clock-tick messages carry no bundle key, so their broadcasts carry no request key.
        if (msg.data.containsKey("ARG_REQUEST_KEY")) {
            intent.putExtra("ARG_REQUEST_KEY", msg.data.getString("ARG_REQUEST_KEY"))
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private inner class ServiceHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // This check runs again on the handler thread because several messages can be queued
            // before the first one sets working.
            if (working) {
                return
            }

            working = true
            app.hosCalculatorManager.recalculate()
            // Set after recalculate returns, so this is the finish time of the run, which the
            // one-minute check compares against.
            lastRunTime = System.currentTimeMillis()
            working = false
            requestKey = null
            // The broadcast is sent only after working is cleared, so a receiver that starts a new
            // request right away is not dropped.
            sendRefreshBroadcast(msg = msg)
        }
    }

    private fun registerClockReceiver() {
        val clockReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.logToClock("HosCalculatorService", "CLOCK INTERVAL TICK")
                log(message = "[CLOCK] : tick")
                if (!working) {
                    val currentHandler = serviceHandler
                    val hasRun = lastRunTime != -1L
                    // Example: if the last run finished at T, a tick at T+30000 ms gives 30000 <
                    // 60000 and is skipped, while a tick at T+90000 ms triggers a run.
                    val ranWithinMinute =
                        System.currentTimeMillis() - lastRunTime < TimeUnit.MINUTES.toMillis(1)

                    // Recalculate unless the last run was less than a minute ago
                    if (!hasRun || !ranWithinMinute) {
                        currentHandler?.sendMessage(Message())
                    }
                } else {
                    log(message = "[CLOCK] : working now. Skip.")
                }
            }
        }
        this.clockReceiver = clockReceiver
        // ACTION_TIME_TICK arrives once per minute and only to receivers registered at runtime,
        // which is why it is registered in onCreate.
        registerReceiver(this.clockReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    private fun unregisterClockReceiver() {
        // runCatching absorbs the exception thrown if the receiver was never registered.
        runCatching { unregisterReceiver(clockReceiver) }
    }
}
