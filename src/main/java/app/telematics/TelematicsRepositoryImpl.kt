/*
 * Turns telemetry into database rows tagged with the current session's driver and vehicle, stores
 * them, and uploads the stored rows. storeItems drops rows whose record time did not parse.
 * syncByReason reads every row for the session's driver and vehicle and posts them with the
 * current UTC time. It deletes those rows only when the upload succeeds, so rows from a failed
 * upload stay for the next sync.
 */
package app.telematics

import logging.AppLogger
import session.SessionDataUseCase
import app.telemetry2.TelemetryEntity
import time.TimeNowUseCase
import com.ut.eld.view.Loggable
import org.joda.time.DateTime

class TelematicsRepositoryImpl(
    private val sessionDataUseCase: SessionDataUseCase,
    private val localDataSource: TelematicsLocalDataSource,
    private val remoteDataSource: TelematicsRemoteSource,
    private val timeNowUseCase: TimeNowUseCase
) : TelematicsRepository, Loggable {

    private fun TelemetryEntity.toDbEntity(): TelematicsDbEntity {
        // -1 marks a record time that could not be parsed
        val recordTimeMillis = runCatching {
            DateTime.parse(recordTime ?: "").millis
        }.getOrDefault(-1L)

        return TelematicsDbEntity(
            recordTime = recordTimeMillis,
            driverId = sessionDataUseCase.driverId(),
            vehicleId = sessionDataUseCase.vehicleId,
            reason = reason ?: "",
            coordinates = coordinates ?: "",
            dtcCodes = arrayInStringDTC ?: "",
            drivingSeconds = drivingSeconds ?: 0,
            idlingSeconds = idleSeconds ?: 0,
            fuelUsed = fuelUsed,
            fuelEconomyMiles = fuelEconomyMiles,
            fuelEconomyGallons = fuelEconomyGallons,
            fuelLevel = fuelLevel,
            batteryVoltage = batteryVoltage,
            engineCoolantTemp = engineCoolantTemp,
            engineCoolantLevel = engineCoolantLevel,
            engineOilTemp = engineOilTemp,
            engineOilPressure = engineOilPressure,
            transOilTemp = transmissionOilTemp
        )
    }

    override suspend fun syncByReason(reason: String) {
        val entities = localDataSource.findByDriverIdAndVehicleId(
            sessionDataUseCase.driverId(),
            sessionDataUseCase.vehicleId
        )
        // With no stored rows for this driver and vehicle, no request is sent and nothing is
        // logged.
        if (entities.isEmpty()) return

        AppLogger.instance.info("sync, reason: $reason, items count: ${entities.size}, items: $entities")
        logToFile("sync: count ${entities.size}")

        // Millisecond precision with no zone offset in the text, even though the value comes from
        // utcNow.
        val timeUtcNowFormatted = timeNowUseCase.utcNow.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")

        if (remoteDataSource.uploadItems(timeUtcNowFormatted, entities).isSuccessfull()) {
            // Deletes only the rows just uploaded; rows stored during the upload wait for the next sync.
            localDataSource.delete(entities)

            logToFile("sync: done. cleared db items for driverId ${sessionDataUseCase.driverId()} and vehicleId ${sessionDataUseCase.vehicleId}")
        }
    }

    override suspend fun storeItems(items: Array<TelemetryEntity>) {
        items.map { it.toDbEntity() }
            .filter {
                // Keeps only rows with a positive time, so both the -1 from a failed parse and a
                // time at the epoch are dropped.
                it.recordTime > 0
            }
            .apply {
                // The count and the log lines use the unfiltered input array. Rows dropped by the
                // filter are still counted here: for example, 3 inputs with 1 unparsable give "3
                // count" but insert 2.
                if (items.count() == 1) {
                    logToFile("put: ${items.firstOrNull()}")
                }

                AppLogger.instance.info("put, count: ${items.count()}, items: $this")

                // Spreads the filtered list into the vararg insert. This runs even when every row
                // was filtered out.
                localDataSource.insert(*toTypedArray())

                logToFile("put: ${items.count()} count")
            }
    }

    override fun logToFile(msg: String) {
        super.logToFile("[TELEMATIC]: $msg")
    }
}
