/*
 * Computes a weighted check digit over all 17 characters and compares it with position 9. Lower
 * case is accepted because the input is upper-cased first.
 */
package com.ut.eld.shared

/** VIN check (ISO 3779 / North American check digit): 17 characters, no I, O or Q, valid 9th digit. */
object VinValidator {
    /**
     * Position 9 has weight 0, so the check digit itself adds nothing to the sum.
     */
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    private fun value(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        'A', 'J' -> 1
        'B', 'K', 'S' -> 2
        'C', 'L', 'T' -> 3
        'D', 'M', 'U' -> 4
        'E', 'N', 'V' -> 5
        'F', 'W' -> 6
        'G', 'P', 'X' -> 7
        'H', 'Y' -> 8
        'R', 'Z' -> 9
        else -> -1
    }

    @JvmStatic
    fun isVinValid(vin: String?): Boolean {
        val v = vin?.uppercase() ?: return false
        if (v.length != 17) return false
        var sum = 0
        for (i in v.indices) {
            val n = value(v[i])
            // I, O, Q and any other character map to -1 and reject the VIN.
            if (n < 0) return false
            sum += n * WEIGHTS[i]
        }
        // Example: a sum of 351 gives 351 % 11 = 10, so the 9th character must be 'X'; remainders
        // 0 to 9 become the digit characters.
        val check = sum % 11
        return v[8] == if (check == 10) 'X' else '0' + check
    }
}
