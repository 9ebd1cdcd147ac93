/*
 * Gives each malfunction and diagnostic kind the code sent for it. The sealed interface lets
 * callers handle both enums through one type.
 */
package com.ut.eld.md.model

/** Malfunction and diagnostic codes (FMCSA ELD rule, appendix 4.6). [code] is the code sent to the server. */
sealed interface MdEventCode {
    val code: String

    enum class MulfunctionCode(override val code: String) : MdEventCode {
        Timing("T"), Positioning("L"), DataTransfer("S"),
    }

    enum class DiagnosticCode(override val code: String) : MdEventCode {
        DataTransferData("4"),
    }
}
