/*
 * Fetches the driver info and caches it per user name together with a password hash. When the call
 * fails or returns no info, it falls back to that cache.
 */
package driverinfo

import android.content.Context
import com.google.gson.Gson
import com.ut.eld.api.MD5
import com.ut.eld.api.Resource
import com.ut.eld.api.RetrofitManager

/**
 * The logged-in driver's info: from the server (for the current session) and kept on the device, or,
 * when the server can't answer, the kept copy if the credentials match the ones it was kept with.
 */
class GetDriverInfoUseCase(context: Context) {
    private val prefs = context.getSharedPreferences("driver_info", Context.MODE_PRIVATE)
    private val gson = Gson()

    private class Stored(val info: DriverInfo, val passwordHash: String)

    fun fetch(userName: String, password: String): DriverInfoResult {
        val remote = Resource.fromCall(RetrofitManager.getApi().getDriverInfo())
        val info = remote.data?.info
        if (remote.isSuccessfull() && info != null) {
            // Stored as JSON under the user name, so each user keeps one entry and each new
            // success overwrites it.
            prefs.edit().putString(userName, gson.toJson(Stored(info, MD5.ofParts(password)))).apply()
            return DriverInfoResult.DriverInfoSuccess(info)
        }
        val stored = prefs.getString(userName, null)?.let { gson.fromJson(it, Stored::class.java) }
        // The given password is hashed the same way and compared. A wrong password or a missing
        // entry yields the server's message as the failure.
        return if (stored != null && stored.passwordHash == MD5.ofParts(password)) DriverInfoResult.DriverInfoSuccess(stored.info)
        else DriverInfoResult.DriverInfoFailure(remote.message)
    }
}
