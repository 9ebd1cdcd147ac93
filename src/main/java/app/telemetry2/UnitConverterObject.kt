package app.telemetry2

/** The conversions of UnitConverter.kt as members, for callers that reach them as `UnitConverter.x(..)`. */
object UnitConverter {
    @JvmStatic fun toMilesIfPositive(km: Double): Double = app.telemetry2.toMilesIfPositive(km)
    @JvmStatic fun toFahrenheit(celsius: Double): Float = app.telemetry2.toFahrenheit(celsius)
    @JvmStatic fun kmToMilesClampedFloat(kmh: Float): Float = app.telemetry2.kmToMilesClampedFloat(kmh)
    @JvmStatic fun kmToMilesClamped(kmh: Double): Float = app.telemetry2.kmToMilesClamped(kmh)
    @JvmStatic fun kmToMiles(kmh: Double): Double = app.telemetry2.kmToMiles(kmh)
    @JvmStatic fun litersToGallons(liters: Double): Float = app.telemetry2.litersToGallons(liters)
    @JvmStatic fun kpaToPsi(pressureKpa: Double): Float = app.telemetry2.kpaToPsi(pressureKpa)
    @JvmStatic fun mphToMetersPerSecond(mph: Double): Float = app.telemetry2.mphToMetersPerSecond(mph)
}
