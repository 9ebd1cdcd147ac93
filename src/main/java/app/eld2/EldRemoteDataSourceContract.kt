/*
 * Declares the server calls for ELD history and for reassigning driving. Each call returns a
 * Resource wrapping the parsed response.
 */
package app.eld2

import com.ut.eld.api.Resource
import com.ut.eld.api.body.SuggestionsToClaimResponse
import history.HistoryResponse

interface EldRemoteDataSourceContract {
    suspend fun fetchHistory(): Resource<HistoryResponse>

    /**
     * Unlike fetchHistory, this call does not suspend, so it blocks its thread.
     */
    fun getHistoryForDates(mode: HistoryMode, vararg dates: String): Resource<HistoryResponse>

    fun reassignDriving(driverId: String, recordTime: String, uniqueId: String, timeStamp: String, comment: String): Resource<SuggestionsToClaimResponse>

    /** Whose events a history read returns: the session driver's, or the unidentified ones. */
    enum class HistoryMode(val value: String) {
        Driver("driver"),
        Unidentified("unidentified"),
    }
}
