/*
 * Parcelable summary of one logbook day, identified by dateKey and shown in the day list.
 */
package com.ut.eld.view.main.view

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EldDay(
    val dateKey: String,
    val displayDate: String,
    val isCompleted: Boolean,
    val workedTotal: String
) : Parcelable
