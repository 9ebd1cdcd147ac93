/*
 * Sends commands to the ELD device one at a time on a single background HandlerThread. After
 * start, each send call wraps the command and its arguments in a CmdWithArgs message, and the
 * thread's looper hands it to handleMessage. handleMessage calls the matching EldManager method
 * and then sleeps, which spaces out the commands. After stop, and before start, sends are logged
 * and dropped.
 */
package app.telemetry

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.telemetry.EldCommandManager.CommandType.*
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldManager
import com.iosix.eldblelib.EldParameterTypes
import logging.AppLogger
import java.util.EnumSet
import records.EldTime

internal class EldCommandManager(private val eldManager: EldManager) : Handler.Callback {

    /**
     * Message data for [EldCommandManager] handling.
     */
    internal data class CmdWithArgs(val cmd: CommandType,
                                    val args: Any?,
                                    val delay: Long = 50)

    /**
     * Available commands and their parameters data.
     */
    enum class CommandType {
        Disconnect,
        SetTime,
        UpdateSubscribedRecordTypes,
        EnableAdditionalParameters,
        SetRecordingInterval,
        ResetBleWatchdogDisconnect,
        SetOdometer,
        SetEngineHours,
        ResetBleWatchdog,
        RequestDebugData,
        ResetEld,
        DeleteRecord, // Pair<Int,Int>
        RequestRecord // Int
    }

    /**
     * Both are null until start and again after stop. send checks handler, so commands issued
     * while it is null are logged but never run.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    private fun log(msg: String) {
        AppLogger.log("[ISXCMD]: [${Thread.currentThread().id}]: $msg")
    }

    /**
     * Sends [cmd] to [EldManager] through own [handler].
     */
    fun send(cmd: CommandType, vararg args: Any) {
        log("sending cmd: $cmd")
        handler?.let {
            val msg = Message()
            msg.obj = CmdWithArgs(cmd, args)
            it.sendMessage(msg)
        }
    }

    fun start() {
        log("start")
        // Calling stop first quits any thread left from an earlier start, so repeated start calls
        // leave only one command thread running.
        stop()
        val thread = HandlerThread("iosix-cmd-thread")
        thread.start()
        handler = Handler(thread.looper, this)
        this.thread = thread
        log("start: done")
    }

    fun stop() {
        if (thread != null) {
            log("stop")

            // quitSafely still delivers messages that are already due, so commands sent before
            // stop still run. Clearing the fields makes later sends drop silently.
            thread?.quitSafely()
            thread = null
            handler = null

            log("stop: done")
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        // The method is executed in the background thread
        val (cmd, rawArgs, delay) = msg.obj as CmdWithArgs
        if (cmd != ResetBleWatchdog) {
            log("handleMessage: $cmd")
        }
        // Commands that read args.first() need at least one argument of the type cast below. An
        // empty array throws on the command thread.
        val args = rawArgs as Array<Any>
        when (cmd) {
            ResetBleWatchdogDisconnect -> {
                eldManager.ResetBleWatchdog()
                eldManager.DisconnectEld()
            }

            Disconnect -> eldManager.DisconnectEld()

            // The time sent is read when the command runs, not when send was called, and any
            // arguments are ignored.
            SetTime -> eldManager.SetTime(EldTime.fromMillis(System.currentTimeMillis()))

            UpdateSubscribedRecordTypes ->
                eldManager.UpdateSubscribedRecordTypes(args.first() as EnumSet<EldBroadcastTypes>)

            EnableAdditionalParameters ->
                eldManager.EnableAdditionalParameters(args.first() as EldParameterTypes)

            SetRecordingInterval -> eldManager.SetRecordingInterval(args.first() as Int)

            SetOdometer -> eldManager.SetOdometer(args.first() as Int)

            SetEngineHours -> eldManager.SetEngineHours(args.first() as Int)

            ResetBleWatchdog -> eldManager.ResetBleWatchdog()

            RequestDebugData -> eldManager.RequestDebugData()

            ResetEld -> eldManager.ResetEld()

            DeleteRecord -> {
                val item = args.first() as Pair<Int, Int>
                log("DeleteRecord -> ${item.first}, ${item.second}")
                eldManager.DeleteRecord(item.first, item.second)
            }

            RequestRecord -> {
                val time = args.first() as Int
                log("RequestRecord $time")
                eldManager.RequestRecord(time)
            }
        }

        // The looper handles one message at a time, so this sleep keeps consecutive commands at
        // least delay ms apart. An interrupt only ends the pause early.
        try {
            Thread.sleep(delay)
        } catch (ignored: InterruptedException) {
        }

        return false
    }
}
