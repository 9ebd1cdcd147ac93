package logging

import android.util.Log
import core.LogFile

/**
 * The app's one logger. Reached statically (Kotlin `AppLogger.log(..)`) and through `instance`
 * (Kotlin `AppLogger.instance.x(..)`, Java `AppLogger.instance.x(..)`). Levels go to android.util.Log;
 * log/write/notice/warning/error also go to the log file.
 */
object AppLogger {
    private const val TAG = "AppLogger"

    @JvmField
    val instance: AppLogger = this

    fun log(msg: String) = LogFile.append(TAG, msg)
    fun log(tag: String, msg: String) = LogFile.append(tag, msg)
    fun write(msg: String) = LogFile.append(TAG, msg)
    fun v(msg: String) { Log.v(TAG, msg) }
    fun verbose(tag: String, msg: String) { Log.v(tag, msg) }
    fun trace(tag: String, msg: String) { Log.v(tag, msg) }
    fun debug(tag: String, msg: String) { Log.d(tag, msg) }
    fun info(msg: String) { Log.i(TAG, msg) }
    fun info(tag: String, msg: String) { Log.i(tag, msg) }
    fun notice(msg: String) = LogFile.append(TAG, msg)
    fun notice(tag: String, msg: String) = LogFile.append(tag, msg)
    fun warning(tag: String, msg: String) = LogFile.append(tag, "W: $msg")
    fun error(tag: String, msg: String) = LogFile.append(tag, "E: $msg")
    fun error(tag: String, msg: String, t: Throwable) = LogFile.append(tag, "E: $msg: ${Log.getStackTraceString(t)}")
    fun dump(msg: String) { Log.d("$TAG:dump", msg) }
    fun json(msg: String) { Log.d("$TAG:json", msg) }
    fun logInfo(tag: String, msg: String) { Log.i(tag, msg) }
    fun logTagged(tag: String, msg: String) { Log.d(tag, msg) }
    fun logMessage(msg: String) { Log.d(TAG, msg) }
    fun logDebug(msg: String) { Log.d(TAG, msg) }
}
