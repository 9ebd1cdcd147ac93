/*
 * Turns the time source's sync state into a Timing malfunction result. Without synced time nothing
 * is checked, and the result is Na. With no drift the malfunction is cleared, and with drift it is
 * logged with the drift in minutes. Cleared or Logged is returned only when the use case reports
 * true, otherwise Na.
 */
package datatransfer

import com.ut.eld.md.model.MdEventCode
import com.ut.eld.view.Loggable
import mdcheck.CheckResult
import time.TimeNowUseCase
import java.util.concurrent.TimeUnit

class TimingCheckerImpl(
  private val timeNow: TimeNowUseCase,
  private val logMdEvent: LogMdEventUseCase
) :
  TimingChecker,
  Loggable {

  override suspend fun checkTiming(): CheckResult {

    val state = timeNow.getState()
    if (state !is TimeNowUseCase.TimeState.SyncedTimeState) {
      log("Unable to check. UNRELIABLE TIME SOURCE!")
      return CheckResult.Na
    } else {
      return if (!state.hasDrift()) {
        if (logMdEvent.clear(MdEventCode.MulfunctionCode.Timing, null)) {
          log("Timing => Cleared")
          CheckResult.Cleared
        } else CheckResult.Na
      } else {
        // toMinutes truncates, so a drift of 119999 ms is reported as 1.
        val diff = TimeUnit.MILLISECONDS.toMinutes(state.driftMillis())
        if (logMdEvent.log(MdEventCode.MulfunctionCode.Timing, "Time diff is $diff", null)) {
          log("Timing => Logged. Diff: $diff")
          CheckResult.Logged
        } else CheckResult.Na
      }
    }
  }

  override fun logToFile(msg: String) {
    // Every message this class writes to the file carries the [MD] prefix.
    super.logToFile("[MD]: $msg")
  }
}
