/*
 * Holds a server reply's status block. getStatus matches the text errorCode against LoginErrorCode
 * names exactly and case-sensitively.
 */
package com.ut.eld.view.chat.core.model

import errors.LoginErrorCode

/** The status block of every server answer: Success or Error, with the server's error code and message. */
data class ServerStatus(
    val statusCode: Code? = null,
    val errorCode: String? = null,
    val message: String? = null,
) {
    enum class Code { Success, Error }

    /** The server's error code as a LoginErrorCode; an unknown or missing one is LoginErrorCode.Error. */
    fun getStatus(): LoginErrorCode =
        LoginErrorCode.values().firstOrNull { it.name == errorCode } ?: LoginErrorCode.Error
}
