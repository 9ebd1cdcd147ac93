/*
 * Gson models for server answers, each extending BaseEldResponse for its status. It also holds the
 * location sent at login and a mutable unidentified-driving record. All answer fields are nullable
 * with null defaults, so callers must handle a missing value.
 */
package com.ut.eld.api.model

import com.ut.eld.api.body.BaseEldResponse
import driverinfo.DriverInfo

/** Server answer and DTO models of com.ut.eld.api.model. */

data class ELDLocation(val latitude: Double, val longitude: Double)

/**
 * Each of the three values may be null when the login answer lacks it.
 */
class LoginResponse(
    val id: String? = null,
    val sessionId: String? = null,
    val deviceBase64EncodedId: String? = null,
) : BaseEldResponse()

class DriverInfoResponse(val info: DriverInfo? = null) : BaseEldResponse()

class PaperworkResponse(val fileId: String? = null) : BaseEldResponse()

class FmcsaWebServiceResponse(val items: List<Item>? = null) : BaseEldResponse() {
    class Item(val name: String? = null, val status: FmcsaServiceStatusCode? = null)

    enum class FmcsaServiceStatusCode { Ok, Failed }
}

class FMCSAResponse(val fmcsa: Fmcsa? = null) : BaseEldResponse() {
    class Fmcsa(val status: String? = null, val errorList: List<Error>? = null) {
        /**
         * Compares against the exact string OK, so a null status or a differently cased one counts
         * as not OK.
         */
        fun isFMCSAStatusOk(): Boolean = status == "OK"
    }

    class Error(val message: String? = null)
}

/** An unidentified driving event: a start/stop pair of adapter records with no driver logged in. */
class UnidentifiedDrivingEventDto {
    enum class Type { Unidentified }

    /**
     * Fields start as empty strings or zeros and are filled one by one, so an unfilled time or
     * odometer reads as 0.
     */
    var id: String = ""
    var driverId: Long = 0L
    var startTime: Long = 0L
    var endTime: Long = 0L
    var odometerStart: Float = 0f
    var odometerEnd: Float = 0f
    var engineHoursStart: Float = 0f
    var engineHoursEnd: Float = 0f
    var coordinatesStart: String = ""
    var coordinatesEnd: String = ""
    var locationFrom: String = ""
    var locationTo: String = ""
    var vehicleDisplayId: String? = null
    var vehicleInternalId: Long = 0L
    var type: Type = Type.Unidentified
    /**
     * distance is stored on its own and is not derived from the odometer fields.
     */
    var distance: Float = 0f

    override fun toString(): String =
        "UnidentifiedDrivingEventDto(id=$id, driverId=$driverId, startTime=$startTime, endTime=$endTime, " +
            "odometer=$odometerStart..$odometerEnd, engineHours=$engineHoursStart..$engineHoursEnd, " +
            "from=$locationFrom[$coordinatesStart], to=$locationTo[$coordinatesEnd], vehicle=$vehicleDisplayId/$vehicleInternalId, " +
            "type=$type, distance=$distance)"
}
