/*
 * Called by the days adapter after it moves its selection to the tapped day.
 */
package com.ut.eld.view.main.view

/** Told when the user taps a day of the HOS days strip. */
interface OnHosValuesSelectedListener {
    fun onHosValuesSelected(day: EldDay)
}
