/*
 * The timing check that ComplianceTicker runs each minute.
 */
package datatransfer

import mdcheck.CheckResult

interface TimingChecker {
    suspend fun checkTiming(): CheckResult
}
