/*
 * Default methods give any implementer logcat and file logging, tagged with the runtime class's
 * simple name, so each subclass logs under its own name.
 */
package com.ut.eld.view

import android.util.Log
import core.LogFile

/** Logging for any class: tagged with the class's simple name. */
interface Loggable {
    fun log(message: String) {
        Log.d(javaClass.simpleName, message)
    }

    fun logToFile(message: String) {
        LogFile.append(javaClass.simpleName, message)
    }

    /** The network log goes to the same file, marked [NET]. */
    fun logToNetworkFile(message: String) {
        LogFile.append(javaClass.simpleName, "[NET] $message")
    }
}
