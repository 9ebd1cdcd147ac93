/*
 * Wraps the top-level conversion functions in an object whose @JvmStatic members pass the value
 * through unchanged, so Java code can call them as static methods.
 */
package app.telemetry2

/** The conversions of UnitConverter.kt as members, for callers that reach them as `UnitConverter.x(..)`. */
object UnitConverter {
    @JvmStatic fun toMilesIfPositive(km: Double): Double = app.telemetry2.toMilesIfPositive(km)
    @JvmStatic fun toFahrenheit(celsius: Double): Float = app.telemetry2.toFahrenheit(celsius)
    @JvmStatic fun litersToGallons(liters: Double): Float = app.telemetry2.litersToGallons(liters)
    @JvmStatic fun kpaToPsi(pressureKpa: Double): Float = app.telemetry2.kpaToPsi(pressureKpa)
}
