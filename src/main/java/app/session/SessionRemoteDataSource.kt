/*
 * Builds the login parameters and runs the login request, wrapping the server's answer in a
 * Resource.
 */
package app.session

import com.ut.eld.api.EldAPI
import com.ut.eld.api.Resource
import com.ut.eld.api.body.LoginParams
import com.ut.eld.api.model.ELDLocation
import com.ut.eld.api.model.LoginResponse
import com.ut.eld.data.AndroidDevice

/** Sends the credentials (with this device's id and the push token) to the server's login. */
class SessionRemoteDataSource(private val api: EldAPI) {
    fun login(location: ELDLocation?, userName: String, password: String, pushToken: String?, isForceLogin: Boolean): Resource<LoginResponse> {
        val params = LoginParams(userName, password, pushToken, AndroidDevice.UID, isForceLogin, location)
        // The request body and its checksum both come from the same params object, so they always
        // describe identical values.
        return Resource.fromCall(api.login(params.toRequestBody(), params.buildCheckSum()))
    }
}
