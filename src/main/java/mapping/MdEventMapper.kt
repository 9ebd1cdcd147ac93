package mapping

import com.ut.eld.md.model.MdEventCode
import status.DutyStatus

/** Status of the ELD event row that logs (or clears) a malfunction or diagnostic code. */
object MdEventMapper {
    fun map(code: MdEventCode, cleared: Boolean = false): DutyStatus = when (code) {
        is MdEventCode.MulfunctionCode -> if (cleared) DutyStatus.MalfunctionCleared else DutyStatus.MalfunctionLogged
        is MdEventCode.DiagnosticCode -> if (cleared) DutyStatus.DiagnosticCleared else DutyStatus.DiagnosticLogged
    }
}
