package app.eld

/** Value rules shared by the adapters' stats view models. */
open class StatsViewModelBase {

    /** A reading that is not a finite, non-negative number becomes -1.0 (unknown). */
    fun sanitizeValue(value: Double): Double =
        if (value.isNaN() || value.isInfinite() || value < 0) -1.0 else value

    /** The VIN as the adapter reports it, upper-cased, letters and digits only ("" when none). */
    fun parseVin(raw: String?): String =
        raw.orEmpty().filter { it.isLetterOrDigit() }.uppercase()
}
