/*
 * Represents the outcome of a login as the app sees it: success, or an error.
 */
package app.session

import errors.LoginErrorCode

sealed class LoginResult {
    object LoginSuccess : LoginResult()
    data class LoginError(val errorCode: LoginErrorCode?, val message: String) : LoginResult()
}
