package app.eld

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Round the Double to the given scale
 * @param [scale] : The [Int] to scale the Double to
 */
fun Double.roundToScale(scale:Int) : Double {

    // Going through toString() rounds the shortest decimal form, so 2.675 at scale 2 gives 2.68,
    // not the 2.67 its exact binary value would give; NaN or infinity throws
    // NumberFormatException.
    val propertyDecimalValue = BigDecimal(this.toString()).setScale(
        scale,
        RoundingMode.HALF_UP
    )

    return propertyDecimalValue.toDouble()
}

/**
 * Round the Double to the given scale and return it as a [Float]
 * @param [scale] : The [Int] to scale the Double to
 */
fun Double.roundToFloat(scale:Int) : Float {

    val propertyDecimalValue = BigDecimal(this.toString()).setScale(
        scale,
        RoundingMode.HALF_UP
    )

    return propertyDecimalValue.toFloat()
}
/**
 * Test if Double is approximately equal to the given Double
 * @return [Boolean]
 * @param comparative: Double - The comparative Double
 * @param epsilon: Double - The tolerance used for the comparison (defaults to 1e-6 (0.000001))
 */
fun Double.approxEqual(comparative:Double, epsilon:Double = 1e-6) : Boolean {

    // The comparison is strict, so a difference of exactly epsilon counts as unequal, and a NaN on
    // either side yields false.
    return abs(this - comparative) < epsilon
}

/**
 * Test if Float is approximately equal to the given Float
 * @return [Boolean]
 * @param comparative: Float - The comparative Float
 * @param epsilon: Float - The tolerance used for the comparison (defaults to 1e-4 (0.0001))
 */
fun Float.approxEqualFloat(comparative:Float, epsilon:Float = 0.0001f) : Boolean {

    return abs(this - comparative) < epsilon
}
/**
 * Extension function for [Double] to be used in place
 * of a comparative by using a set value near 0,
 * [epsilon].
 * @return [Boolean]
 * @param epsilon: Double - The threshold used for the comparison (defaults to 1e-7 (0.0000001))
 */
fun Double.greaterThan(epsilon:Double = 1e-7) : Boolean {

    // With the default threshold, 1e-8 is not greater, so tiny positive noise reads as zero.
    return this > epsilon
}


/**
 * Extension function for [Float] to be used in place
 * of a comparative by using a set value near 0,
 * [epsilon].
 * @return [Boolean]
 * @param epsilon: Float - The threshold used for the comparison (defaults to 1e-6 (0.000001))
 */
fun Float.greaterThanFloat(epsilon:Float = 1e-6f) : Boolean {

    return this > epsilon
}
