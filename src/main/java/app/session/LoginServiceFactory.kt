/*
 * Builds the login source; call it only after App exists, since getInstance throws before that.
 */
package app.session

import com.ut.eld.App
import com.ut.eld.api.EldAPI

object LoginServiceFactory {
    fun create(api: EldAPI): LoginRemoteDataSource =
        SessionRepositoryImpl(SessionRemoteDataSource(api), PushTokenRepository(App.getInstance()))
}
