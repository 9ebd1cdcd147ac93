package locationdata

/** A phone location fix ready to store and upload; speed and accuracy are -1 when the fix has none. */
data class LocationItem(
    val id: Long = 0,
    val driverId: Long,
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val nowMillis: Long,
    val speed: Float,
    val accuracy: Float,
    val source: String,
    val fallbackLatitude: Double?,
    val fallbackLongitude: Double?,
)
