package units

/** Distances from the adapter come in kilometres; the app shows miles. */
object UnitConversion {
    private const val KM_TO_MILES = 0.62137f

    fun conversionFactor(): Float = KM_TO_MILES
}
