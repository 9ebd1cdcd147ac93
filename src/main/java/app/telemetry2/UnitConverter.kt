/*
 * Plain conversion helpers for telemetry values, each using the factor written in it.
 */
package app.telemetry2

// Unit conversions for telemetry values.

fun toMilesIfPositive(km: Double): Double {
    // Zero and negative distances are returned as given, while the clamped versions below turn a
    // negative into 0; 100 km gives 62.137.
    if (km <= 0) return km
    return km * 0.62137
}

fun toFahrenheit(celsius: Double): Float {
    // 100 °C gives 212 °F.
    return ((celsius * 9 / 5) + 32).toFloat()
}

fun kmToMilesClampedFloat(kmh: Float): Float {
    return if (kmh < 0) 0f else (kmh * 0.62137).toFloat()
}

fun kmToMilesClamped(kmh: Double): Float {
    return if (kmh < 0) 0f else (kmh * 0.62137).toFloat()
}

fun kmToMiles(kmh: Double): Double {
    return kmh * 0.62137
}

fun litersToGallons(liters: Double): Float {
    return (liters * 0.264172052).toFloat()
}

fun kpaToPsi(pressureKpa: Double): Float {
    return (pressureKpa * 0.1450377).toFloat()
}

fun mphToMetersPerSecond(mph: Double): Float {
    return (mph * 0.447).toFloat()
}
