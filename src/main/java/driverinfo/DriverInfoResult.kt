/*
 * The driver record and the outcome of fetching it: either the info or a failure message.
 */
package driverinfo

data class DriverInfo(val driverId: Long, val userName: String, val name: String)

sealed class DriverInfoResult {
    data class DriverInfoSuccess(val info: DriverInfo) : DriverInfoResult()
    data class DriverInfoFailure(val message: String) : DriverInfoResult()
}
