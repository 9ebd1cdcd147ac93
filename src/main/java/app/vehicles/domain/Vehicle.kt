/*
 * The domain vehicle, which has neither the entity's sessionId nor its flag4. vin defaults to
 * empty, and NONE, with id -1, stands for no vehicle selected.
 */
package app.vehicles.domain

/**
 * A vehicle of the fleet. [flag1] is the back office's auto-VIN flag: the VIN is read from the ELD
 * adapter (see [isAutoVin]); a vehicle without it has its VIN typed in by hand.
 */
data class Vehicle(
    val id: Long,
    val detail1: String,
    val detail2: String,
    val detail3: String,
    val detail4: String,
    val detail5: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val vin: String = ""
) {
    fun isAutoVin(): Boolean = flag1

    companion object {
        /** No vehicle selected. */
        val NONE = Vehicle(-1L, "", "", "", "", "", flag1 = false, flag2 = false, flag3 = false)
    }
}
