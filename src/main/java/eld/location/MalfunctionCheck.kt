/*
 * The positioning malfunction check that ComplianceTicker runs each minute.
 */
package eld.location

import mdcheck.CheckResult

interface MalfunctionCheck {
    suspend fun checkMalfunction(): CheckResult
}
