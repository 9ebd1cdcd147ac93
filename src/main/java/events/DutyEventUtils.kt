/*
 * Duty status helper; a null status counts as not driving.
 */
package events

import status.DutyStatus

object DutyEventUtils {
    @JvmStatic
    fun isDriving(status: DutyStatus?): Boolean = status == DutyStatus.Driving
}
