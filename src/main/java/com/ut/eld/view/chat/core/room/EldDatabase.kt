/*
 * Declares the Room database holding vehicles, ELD events, profiles, location state, HOS totals,
 * telematics, unidentified events and driver settings. Room generates the body of each abstract
 * DAO accessor. Nothing here caches the database, so every call to create builds a new instance
 * over the named file. Any entity added or changed must be listed in entities.
 */
package com.ut.eld.view.chat.core.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.vehicles.data.VehicleEntity
import com.ut.eld.view.tab.profile.data.model.Profile
import com.ut.eld.view.tab.profile.data.model.ProfileDao
import com.ut.eld.view.vehicle.data.model.VehicleDao
import eld.location.LocationStateDao
import eld.location.LocationStateEntity

/**
 * The app's one local database: its entities, each with one DAO accessor.
 */
@Database(
    entities = [
        VehicleEntity::class, EldEventEntity::class, Profile::class, LocationStateEntity::class,
        HosValues::class, app.telematics.TelematicsDbEntity::class, app.unidentified.UnidentifiedEventEntity::class,
        com.ut.eld.view.chat.core.model.DbDriverSettingsDto::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class EldDatabase : RoomDatabase() {
    abstract fun vehicleDao(): VehicleDao
    abstract fun eldEventDao(): EldEventDao
    abstract fun profileDao(): ProfileDao
    abstract fun locationStateDao(): LocationStateDao
    abstract fun hosDao(): HosDao
    abstract fun telematicsDao(): app.telematics.TelematicsLocalDataSource
    abstract fun unidentifiedEventDao(): app.unidentified.UnidentifiedEventDao
    abstract fun driverSettingsDao(): app.driversettings.DriverSettingsDataSource

    /**
     * fallbackToDestructiveMigration drops and recreates every table when the version rises
     * without a Migration. Any rows still marked needsSync would then be lost, so raising the
     * version past 1 needs a migration if those rows must survive.
     */
    companion object {
        /** DAOs are called from plain (non-suspend) functions too, hence main-thread queries. */
        fun create(context: Context, name: String = "eld.db"): EldDatabase =
            Room.databaseBuilder(context, EldDatabase::class.java, name)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
    }
}
