/*
 * Uploads telematics rows with the current UTC time and returns the server response.
 */
package app.telematics

import com.ut.eld.api.Resource
import com.ut.eld.api.body.BaseEldResponse

interface TelematicsRemoteSource {
    fun uploadItems(timeUtcNow: String, items: List<TelematicsDbEntity>): Resource<BaseEldResponse>
}
