/*
 * Appends timestamped lines to one log file and mirrors each line to logcat.
 */
package core

import android.util.Log
import com.ut.eld.App
import org.joda.time.DateTime
import java.io.File

/**
 * The app's log file (files dir / logs / app.log). Every logger that writes "to file" appends here;
 * before App exists (plain JVM) only android.util.Log is used.
 */
internal object LogFile {
    private const val TAG = "EldLog"

    /**
     * Synchronized, so lines from several threads are appended whole and one after another.
     */
    @Synchronized
    fun append(tag: String, message: String) {
        Log.i(tag, message)
        val dir = App.getInstanceOrNull()?.filesDir ?: return
        // A failed file write only produces a warning and never reaches the caller.
        runCatching {
            val file = File(dir, "logs/app.log")
            file.parentFile?.mkdirs()
            file.appendText("${DateTime.now()} [$tag] $message\n")
        }.onFailure { Log.w(TAG, "log file write failed: $it") }
    }
}
