/*
 * Lazily derives one Base64 device id per process from ANDROID_ID. When that is missing it falls
 * back to a UUID kept in private preferences, so the id survives restarts.
 */
package com.ut.eld.data

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.ut.eld.App
import java.util.UUID

/**
 * This phone's id, Base64-encoded: Android's ANDROID_ID, or a random id stored on first use when there is none.
 */
object AndroidDevice {
    @get:SuppressLint("HardwareIds")
    val UID: String by lazy {
        val app = App.getInstance()
        // A null ANDROID_ID and an empty one both fall through to the stored UUID, which is
        // generated and saved only on the first such read.
        val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotEmpty() }
            ?: app.getSharedPreferences("android_device", Context.MODE_PRIVATE).let { prefs ->
                prefs.getString("uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
            }
        // NO_WRAP keeps the result on one line, and toByteArray encodes as UTF-8.
        Base64.encodeToString(id.toByteArray(), Base64.NO_WRAP)
    }
}
