/*
 * Keeps vehicles in a local DAO and refreshes them from a remote source. Reads map stored entities
 * to domain vehicles, either once or as a Flow. fetch downloads the list, converts and inserts it,
 * then refreshes UserData.currentVehicle if the selected vehicle is among them. Every conversion
 * to an entity stamps the current session id, and list reads filter by it.
 */
package app.vehicles2

import com.ut.eld.api.Resource
import com.ut.eld.api.body.VehiclesListResponse2
import com.ut.eld.data.UserData
import com.ut.eld.view.Loggable
import com.ut.eld.view.vehicle.data.model.VehicleDao
import app.vehicles.VehicleRemoteDataSource
import app.vehicles.data.VehicleDto
import app.vehicles.data.VehicleEntity
import app.vehicles.repository.VehicleRepository
import app.vehicles.domain.Vehicle
import session.SessionDataUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VehicleRepositoryImpl(
    private val localDataSource: VehicleDao,
    private val remoteDataSource: VehicleRemoteDataSource,
    private val sessionDataUseCase: SessionDataUseCase,
) : VehicleRepository, Loggable {

    /**
     * Prefixes each message with a tag, then defers to the interface's default log.
     */
    override fun log(msg: String) {
        super<Loggable>.log("[VEHICLES]: $msg")
    }

    /**
     * The session id is read once when this is called, so the returned Flow keeps filtering by
     * that id after a session change.
     */
    override suspend fun observeActive(): Flow<List<Vehicle>> {
        return localDataSource.observeAllActive(sessionDataUseCase.currentSessionId())
            .toDomainList()
    }

    /**
     * Looks up by id alone, without the session filter that the list reads use.
     */
    override suspend fun findById(vehicleId: String): Vehicle? {
         return localDataSource.findById(vehicleId)?.toDomain()
    }

    /**
     * Goes through Vehicle.toEntity, which writes entity flag3 as false and stores the current
     * session id.
     */
    override suspend fun updateVehicle(vehicle: Vehicle) {
        localDataSource.update(vehicle.toEntity())
    }

    override suspend fun getAll(): List<Vehicle> {
        return localDataSource.findAll(sessionDataUseCase.currentSessionId())
            .toDomainList()
    }

    override suspend fun getAllActive(): List<Vehicle> {
        return localDataSource.findAllActive(sessionDataUseCase.currentSessionId())
            .toDomainList()
    }

    override suspend fun fetch(): Resource<VehiclesListResponse2> {
        log("fetch: start")
        val vehiclesResponse = remoteDataSource.fetchVehicles()

        // Null data or a null list yields an empty list, and DTOs whose id isn't a numeric Long
        // are skipped; for example, ids "12" and "x" store only vehicle 12.
        val vehicles = vehiclesResponse.data?.vehicleList2
            ?.mapNotNull { it.toEntity() }
            ?: emptyList()

        insertAll(vehicles)

        val selectedVehicleId = sessionDataUseCase.selectedVehicleId()
        log("fetch: inserted ${vehicles.size}. Try refresh selected $selectedVehicleId")
        // If the selected vehicle is absent from the response, UserData.currentVehicle is left as
        // it was.
        vehicles.find { it.id == selectedVehicleId }?.let {
            UserData.currentVehicle = it.toDomain()
            log("fetch: refreshed current vehicle ${UserData.currentVehicle}")
         }


        // The raw response is returned even when its data was null and nothing was inserted.
        return vehiclesResponse
    }

    /**
     * Inserts the list as given, then logs its size.
     */
    suspend fun insertAll(vehicles: List<VehicleEntity>) {
        localDataSource.insert(vehicles)
        log("insert: ${vehicles.size}")
    }

    /**
     * Returns null when id is missing or not a Long. Missing text details become empty strings,
     * and flags are copied as they are.
     */
    private fun VehicleDto.toEntity(): VehicleEntity? {
        val id = this.id?.toLongOrNull()
        if (id == null) { return null }
        return VehicleEntity(
            id = id,
            sessionId = sessionDataUseCase.currentSessionId(),
            detail1 = detail1 ?: "",
            detail2 = detail2 ?: "",
            detail3 = detail3 ?: "",
            detail4 = detail4 ?: "",
            detail5 = detail5 ?: "",
            flag1 = flag1,
            flag2 = flag2,
            flag3 = flag3,
            flag4 = flag4,
        )
    }


    private fun Vehicle.toEntity(): VehicleEntity = VehicleEntity(
        id = id,
        sessionId = sessionDataUseCase.currentSessionId(),
        detail1 = detail1,
        detail2 = detail2,
        detail3 = detail3,
        detail4 = detail4,
        detail5 = detail5,
        flag1 = flag1,
        flag2 = flag2,
        flag3 = false,
        flag4 = flag3,
    )

    /**
     * Entity flag4 becomes domain flag3, while entity flag3 and sessionId are not carried into the
     * domain model.
     */
    private fun VehicleEntity.toDomain(): Vehicle = Vehicle(
        id = id,
        detail1 = detail1,
        detail2 = detail2,
        detail3 = detail3,
        detail4 = detail4,
        detail5 = detail5,
        flag1 = flag1,
        flag2 = flag2,
        flag3 = flag4,
    )

    /**
     * Each emitted list is mapped as the Flow is collected.
     */
    private fun Flow<List<VehicleEntity>>.toDomainList(): Flow<List<Vehicle>> {
        return map { vehicles ->
            vehicles.map { it.toDomain() }
        }
    }

    private fun List<VehicleEntity>.toDomainList(): List<Vehicle> {
        return map { it.toDomain() }
    }

}
