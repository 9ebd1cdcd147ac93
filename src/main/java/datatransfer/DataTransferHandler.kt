/*
 * Contract for the data-transfer check. ComplianceTicker calls onNetworkConnected each minute and
 * onNetworkStateChanged when the network changes.
 */
package datatransfer

import com.ut.eld.NetworkState
import com.ut.eld.api.Resource
import com.ut.eld.api.model.FMCSAResponse

interface DataTransferHandler {
    suspend fun onNetworkConnected()
    suspend fun checkServer()
    suspend fun handleFmcsaResponse(resource: Resource<FMCSAResponse>)
    suspend fun onNetworkStateChanged(networkState: NetworkState)
}
