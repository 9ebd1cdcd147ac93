package com.ut.eld.view.tab.profile.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A driver's profile for one home-time day (dateKey as DateTimeUtil.homeTimeNowAsStringKey()). */
@Entity(tableName = "profiles", indices = [Index(value = ["driverId", "dateKey"], unique = true)])
data class Profile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var driverId: Long,
    var dateKey: String,
    var vin: String = "",
    var updatedAt: Long = 0,
    var needsSync: Boolean = false,
)
