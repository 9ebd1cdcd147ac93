/*
 * Thin logging helpers: i and v write only to logcat, while l also appends to the log file through
 * LogFile.
 */
package core

import android.util.Log

/** Logger whose `l` lines also go to the log file. */
object FileLogger {
    private const val TAG = "FileLogger"

    fun i(tag: String, msg: String) { Log.i(tag, msg) }

    fun v(msg: String) { Log.v(TAG, msg) }

    fun l(tag: String, msg: String) = LogFile.append(tag, msg)
}
