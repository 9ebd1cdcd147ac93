/*
 * Wraps ELD history and reassign-driving requests into `Resource` results. Each method builds its
 * call through `RetrofitModule.getEldApi()` and lets `Resource.fromCall` turn the call's outcome
 * into a `Resource`. The two XML-based requests turn one parameter object into both the request
 * body and the checksum sent with it.
 */
package app.eld2

import com.ut.eld.api.EldAPI
import com.ut.eld.api.Resource
import com.ut.eld.api.body.DayHistoryParams
import com.ut.eld.api.body.ReassignDrivingParams
import com.ut.eld.api.body.SuggestionsToClaimResponse
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.model.XmlParam
import com.ut.eld.view.chat.core.network.RetrofitModule
import history.HistoryResponse

class EldRemoteDataSource(
    private val api: EldAPI
) : EldRemoteDataSourceContract, Loggable {

    /**
     * Suspends but takes no parameters, and logs the parsed data (which may be null) to the
     * network log file before returning it.
     */
    override suspend fun fetchHistory(): Resource<HistoryResponse> {
        val request = RetrofitModule.getEldApi().getEldHistoryV2()
        val resource: Resource<HistoryResponse> = Resource.fromCall(request)
        logToNetworkFile("HistoryRemoteDataSource resource - ${resource.data}")
        return resource
    }

    override fun getHistoryForDates(mode: EldRemoteDataSourceContract.HistoryMode, vararg dates: String): Resource<HistoryResponse> {
        // Every passed date goes into the params; with no dates the XML is built from an empty
        // list.
        val param = DayHistoryParams().apply {
                this.dates.addAll(dates)
            }
        val xml = param.toRequestBody()
        // The checksum covers the same XML string that becomes the body, so the params must be
        // fully filled before these two lines.
        val checksum = param.buildCheckSum(param.toXmlString())
        val request = RetrofitModule.getEldApi().getEldHistoryForDatesV2(xml,
            checksum,
            mode.value
        )
        return Resource.fromCall(request)
    }

    /**
     * `driverId` is passed to `ReassignDrivingParams` third, after `recordTime` and `uniqueId`,
     * not in the order of this method's parameters.
     */
    override fun reassignDriving(driverId: String, recordTime: String, uniqueId: String, timeStamp: String, comment: String): Resource<SuggestionsToClaimResponse> {
        val param: XmlParam = ReassignDrivingParams(recordTime, uniqueId, driverId, comment)
        val xml = param.toRequestBody()
        // Unlike the history request, this checksum also takes `timeStamp`, and the same
        // `timeStamp` is sent with the request.
        val checksum = param.buildCheckSum(timeStamp, param.toXmlString())
        val request = RetrofitModule.getEldApi().reassignDriving(xml, timeStamp, checksum)
        return Resource.fromCall(request)
    }
}
