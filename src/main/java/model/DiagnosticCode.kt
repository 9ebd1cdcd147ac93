package model

/** A trouble code as "SPN=.., FMI=.., CA=.." text with its status. Java reads the fields, Kotlin also `code`. */
data class DiagnosticCode(
    @JvmField var text: String = "",
    @JvmField var status: DiagnosticStatus = DiagnosticStatus.Active
) {
    var code: String
        get() = text
        set(value) {
            text = value
        }
}
