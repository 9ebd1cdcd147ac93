/*
 * Declares how vehicles are read, updated and fetched. findById takes the id as text although
 * Vehicle ids are Long, and fetch returns the raw server response.
 */
package app.vehicles.repository

import app.vehicles.domain.Vehicle
import com.ut.eld.api.Resource
import com.ut.eld.api.body.VehiclesListResponse2
import kotlinx.coroutines.flow.Flow

interface VehicleRepository {
    suspend fun observeActive(): Flow<List<Vehicle>>
    suspend fun findById(vehicleId: String): Vehicle?
    suspend fun updateVehicle(vehicle: Vehicle)
    suspend fun getAll(): List<Vehicle>
    suspend fun getAllActive(): List<Vehicle>
    suspend fun fetch(): Resource<VehiclesListResponse2>
}
