/*
 * Thin static wrappers: d goes to logcat only, while the other two append to LogFile, the clock
 * variant with a [CLOCK] prefix.
 */
package com.ut.eld.shared

import android.util.Log
import core.LogFile

/** Static logger of the shared package; logToFileNew and logToClock also write the log file. */
object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) { Log.d(tag, msg) }

    @JvmStatic
    fun logToFileNew(tag: String, msg: String) = LogFile.append(tag, msg)

    @JvmStatic
    fun logToClock(tag: String, msg: String) = LogFile.append(tag, "[CLOCK] $msg")
}
