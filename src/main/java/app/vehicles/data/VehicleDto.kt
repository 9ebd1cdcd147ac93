package app.vehicles.data

/** A vehicle as the server lists it (getVehiclesList2). */
data class VehicleDto(
    val id: String? = null,
    val detail1: String? = null,
    val detail2: String? = null,
    val detail3: String? = null,
    val detail4: String? = null,
    val detail5: String? = null,
    val flag1: Boolean = false,
    val flag2: Boolean = false,
    val flag3: Boolean = false,
    val flag4: Boolean = false,
)
