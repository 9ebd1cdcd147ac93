package locationdata

/** The upload form of a [LocationItem]: every value as text. */
data class LocationPayload(
    val location: String,
    val uniqueId: String,
    val time: String,
    val nowTime: String,
    val speedMph: String,
    val accuracy: String,
    val source: String,
    val fallbackLat: String?,
    val fallbackLng: String?,
)
