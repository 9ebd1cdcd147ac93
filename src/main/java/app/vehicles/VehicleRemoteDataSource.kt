/*
 * Fetches the vehicle list as a blocking call and returns it wrapped in a Resource.
 */
package app.vehicles

import com.ut.eld.api.Resource
import com.ut.eld.api.body.VehiclesListResponse2

interface VehicleRemoteDataSource {
    fun fetchVehicles(): Resource<VehiclesListResponse2>
}
