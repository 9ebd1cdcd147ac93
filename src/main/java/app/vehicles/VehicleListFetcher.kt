/*
 * Fetches the vehicle list through the ELD API in one blocking call and wraps it as a Resource. It
 * logs the inspected result with the [VEHICLES] prefix.
 */
package app.vehicles

import com.ut.eld.api.Resource
import com.ut.eld.api.body.VehiclesListResponse2
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.network.RetrofitModule

class VehicleListFetcher : VehicleRemoteDataSource, Loggable {

    override fun fetchVehicles(): Resource<VehiclesListResponse2> {
        return Resource.fromCall(
            RetrofitModule.getEldApi().getVehiclesList2()
        ).also {
            log("fetch: ${it.inspect()}")
        }
    }

    override fun log(msg: String) {
        super.log("[VEHICLES]: $msg")
    }
}
