package logging

import android.util.Log

/** Logger of the Bluetooth parsers (Java calls `Logger.Companion.v/i`). */
class Logger {
    companion object {
        private const val TAG = "Logger"

        fun v(msg: String) { Log.v(TAG, msg) }

        fun i(tag: String, msg: String) { Log.i(tag, msg) }
    }
}
