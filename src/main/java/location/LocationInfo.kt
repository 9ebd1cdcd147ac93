package location

import core.BuildFlavor
import org.joda.time.DateTime

/** One position fix from an adapter of [flavor]. */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val numSats: Int,
    val dop: Double,
    val time: DateTime,
    val flavor: BuildFlavor
)
