/*
 * Reads and writes the two server addresses the API layer uses; each falls back to its string
 * resource until something stores an override in private SharedPreferences.
 */
package com.ut.eld.api

import android.content.Context
import com.ut.eld.App
import com.ut.eld.R

/**
 * Server addresses are app settings: kept in SharedPreferences, defaulting to the string resources.
 * Tests and the start command point them at the back-office stand-in on 127.0.0.1.
 */
object ApiSettings {
    private const val PREFS = "api_settings"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_DTC_UPLOAD_URL = "dtc_upload_url"

    /**
     * Looked up anew on every call, so a stored change is seen by the next read.
     */
    private fun prefs() = App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun baseUrl(): String =
        prefs().getString(KEY_BASE_URL, null) ?: App.getInstance().getString(R.string.api_base_url)

    @JvmStatic
    fun setBaseUrl(url: String) {
        // Appends a trailing slash when one is missing, because Retrofit rejects a base URL whose
        // path does not end in one. For example, a value ending in /v1 is stored ending in /v1/.
        // apply() writes in the background, but the in-memory preferences see the new value at
        // once.
        prefs().edit().putString(KEY_BASE_URL, if (url.endsWith("/")) url else "$url/").apply()
    }

    /** Where DtcProcessor posts the adapter's trouble codes (the adapter maker's DTC server by default). */
    @JvmStatic
    fun dtcUploadUrl(): String =
        prefs().getString(KEY_DTC_UPLOAD_URL, null) ?: App.getInstance().getString(R.string.dtc_upload_url)

    @JvmStatic
    fun setDtcUploadUrl(url: String) {
        // Stored exactly as given, with no slash added, unlike the base URL.
        prefs().edit().putString(KEY_DTC_UPLOAD_URL, url).apply()
    }
}
