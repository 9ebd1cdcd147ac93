/*
 * Checks whether the FMCSA service can be reached and turns each outcome into data-transfer
 * diagnostic and malfunction events. A change from Disconnected to Connected pings the server, and
 * onNetworkConnected runs the once-a-day check only while the stored state is Connected. After
 * each check the repository gets a check time: -1 after success, when both events are cleared, or
 * the current millis after failure, when a diagnostic is logged. checkForMalfunction then compares
 * the repository's last success time against a three-day limit.
 */
package datatransfer

import android.util.Log
import com.ut.eld.NetworkState
import com.ut.eld.api.Resource
import com.ut.eld.api.RetrofitManager
import com.ut.eld.api.model.FMCSAResponse
import com.ut.eld.api.model.FmcsaWebServiceResponse
import com.ut.eld.md.model.MdEventCode
import com.ut.eld.view.Loggable
import events.DutyEvent
import mapping.MdEventMapper
import org.joda.time.DateTime
import time.TimeNowUseCase

class DataTransferChecker(
  private val timeNow: TimeNowUseCase,
  private val logMdEvent: LogMdEventUseCase,
  private val dataTransferRepository: DataTransferRepository
) : DataTransferHandler,
  Loggable {

  companion object {
    private const val TAG = "ZXCZXC"
  }

  /**
   * Stays null until the first onNetworkStateChanged call, so onNetworkConnected does nothing
   * before then.
   */
  private var networkState: NetworkState? = null

  /**
   * In case of restored network or other network alive state, do check if necessary
   */
  override suspend fun onNetworkConnected() {
    if (networkState == NetworkState.Connected) {
      checkOncePerDay()
    }
  }

  /**
   * Ping FMCSA server and do check it
   */
  override suspend fun checkServer() {
    Log.d(TAG, "CHECK_SERVER")
    val fmcsa = Resource.fromCall(RetrofitManager.getApi().getFMCSAInfoStatus())
    when {
      fmcsa.isSuccessfull() -> {
        // a missing status counts as reachable, only an explicit failure is reported
        if (fmcsa.data?.items?.firstOrNull()?.status != FmcsaWebServiceResponse.FmcsaServiceStatusCode.Failed) {
          // -1 marks that no failure is pending, which sends checkOncePerDay into its else branch.
          dataTransferRepository.setLastCheckMillis(-1L)
          logMdEvent.clear(MdEventCode.DiagnosticCode.DataTransferData, null)
          logMdEvent.clear(MdEventCode.MulfunctionCode.DataTransfer, null)
          checkForMalfunction(null)
        } else {
          // Storing the failure time makes checkOncePerDay wait one day from now before pinging
          // again.
          dataTransferRepository.setLastCheckMillis(timeNow.now().millis)
          logDataTransferDiagnostic(fmcsa.message)
          checkForMalfunction(null)
        }
      }
      else -> {
        dataTransferRepository.setLastCheckMillis(timeNow.now().millis)
        logDataTransferDiagnostic(fmcsa.message)
        checkForMalfunction(null)
      }
    }
  }

  override suspend fun handleFmcsaResponse(resource: Resource<FMCSAResponse>) {

    if (resource.isSuccessfull()) {
      // Missing data or a missing fmcsa block also counts as a failure here, unlike the
      // null-tolerant status test in checkServer, and no malfunction check follows either branch.
      if (resource.data?.fmcsa?.isFMCSAStatusOk() != true) {
        val infoMsg = resource.data?.fmcsa?.errorList?.map { it.message }

        dataTransferRepository.setLastCheckMillis(timeNow.now().millis)
        logDataTransferDiagnostic("$infoMsg")
      } else {
        dataTransferRepository.setLastCheckMillis(-1L)
        logMdEvent.clear(MdEventCode.DiagnosticCode.DataTransferData, null)
        logMdEvent.clear(MdEventCode.MulfunctionCode.DataTransfer, null)
      }
    } else {
      dataTransferRepository.setLastCheckMillis(timeNow.now().millis)
      logDataTransferDiagnostic(resource.message)
    }
  }

  override suspend fun onNetworkStateChanged(networkState: NetworkState) {
    if (this.networkState != networkState) {
      // Moving from the initial null state only records the state, so only a Disconnected to
      // Connected change pings the server.
      if (this.networkState == NetworkState.Disconnected &&
        networkState == NetworkState.Connected
      ) {
        checkServer()
      }
      this.networkState = networkState
    }
  }

  /**
   * Logs a data transfer Malfunction if the stored time is more than 3 days old.
   */
  suspend fun checkForMalfunction(mdEvent: DutyEvent?) {

    val lastSuccessMillis = dataTransferRepository.lastSuccessMillis()
    // A stored -1 skips the check. With a last success at 10:00 on day 0, a call at 10:01 on day 3
    // logs the malfunction.
    if (lastSuccessMillis != -1L) {
      if (plusThreeDays(lastSuccessMillis) < timeNow.now().millis) {
        log("checkForMalfunction event: $mdEvent")
        logMdEvent.log(MdEventCode.MulfunctionCode.DataTransfer, "", null)
      }
    }
  }

  /**
   * Checks the server at most once a day, based on the time elapsed since the last check
   */
  suspend fun checkOncePerDay() {

    val millis = dataTransferRepository.lastCheckMillis()

    Log.d(TAG, "checkOnceADay time: ${DateTime(millis)}, TT: ${timeNow.now()}")
    if (millis != -1L) {
      // If already last day data check beyond
      if (plusOneDay(millis) < timeNow.now().millis) {
        Log.d(TAG, "checkOnceADay checkServer")
        checkServer()
        // The next check time is based on the previous check time, not on the current time.
        dataTransferRepository.setNextCheckMillis(plusOneDay(millis))
      }
    } else {
      // check if diagnostic ON
      val diagnosticCode = MdEventCode.DiagnosticCode.DataTransferData
      val latestEvent = logMdEvent.latestEvent(diagnosticCode)

      if (latestEvent != null) {
        val dutyEventCode = MdEventMapper.map(diagnosticCode)
        // When the latest event's code differs from the mapped code, its timestamp becomes the
        // last check time before the malfunction check. The checkServer call that follows sets the
        // last check time again.
        if (dutyEventCode != latestEvent.code) {
          dataTransferRepository.setLastCheckMillis(latestEvent.timestamp.millis)
          checkForMalfunction(latestEvent)
        }
      }
      checkServer()
      dataTransferRepository.setNextCheckMillis(timeNow.now().millis)
    }
  }

  private suspend fun logDataTransferDiagnostic(message: String) {
    logMdEvent.log(MdEventCode.DiagnosticCode.DataTransferData, message, null)
  }

  /**
   * Joda plusDays adds a calendar day in the default zone, so across a daylight-saving change the
   * gap can differ from 24 hours.
   */
  private fun plusOneDay(time: Long): Long {
    return DateTime(time).plusDays(1).millis
  }

  private fun plusThreeDays(time: Long): Long {
    return DateTime(time).plusDays(3).millis
  }
}
