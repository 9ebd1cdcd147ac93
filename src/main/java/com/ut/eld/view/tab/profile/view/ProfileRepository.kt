/*
 * Reads and writes profiles through the DAO. Update times come from the injected clock.
 */
package com.ut.eld.view.tab.profile.view

import com.ut.eld.view.tab.profile.data.model.Profile
import com.ut.eld.view.tab.profile.data.model.ProfileDao

/** Driver profiles per day, kept in the profiles table. */
class ProfileRepository(private val dao: ProfileDao, private val nowMillis: () -> Long) {

    fun getByDriveIdAndKeyOrNull(driverId: Long, key: String, createIfMissing: Boolean): Profile? =
        dao.find(driverId, key) ?: if (createIfMissing) {
            // The returned row id is copied back into the profile, so later upserts replace this
            // row rather than adding another.
            Profile(driverId = driverId, dateKey = key, updatedAt = nowMillis()).also { it.id = dao.upsert(it) }
        } else null

    /** Writes the profile now; [save] marks it for upload, [overrideMetaData] restamps its update time. */
    fun updateLocallySync(profile: Profile, save: Boolean, overrideMetaData: Boolean) {
        // Both flags change the passed object itself, so the caller's instance sees the new
        // values.
        if (overrideMetaData) profile.updatedAt = nowMillis()
        if (save) profile.needsSync = true
        dao.upsert(profile)
    }
}
