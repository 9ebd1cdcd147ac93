/*
 * Asks the Play update manager for update info and, on success, starts an immediate update flow
 * through the given launcher when an update is allowed or already in progress. The shared
 * DevicesService.isAppUpdatePending flag is first set from that decision, then overridden by the
 * reported install status. An installed update also recreates the activity. Each call creates a
 * fresh manager and a fresh info request.
 */
package app.appupdate

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.ut.eld.services.DevicesService
import com.ut.eld.view.Loggable

class PlayAppUpdateChecker : AppUpdateChecker, Loggable {

    override fun checkForUpdate(context: AppCompatActivity, activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>){
        val appUpdateManager = AppUpdateManagerFactory.create(context.applicationContext)
        // Only immediate updates are requested; this same type is checked with isUpdateTypeAllowed
        // and passed to the flow options.
        val updateType = AppUpdateType.IMMEDIATE
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
        // Only success is handled, so a failed info request leaves
        // DevicesService.isAppUpdatePending unchanged.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            val isUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val isUpdateInProgress = appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            // A developer-triggered update already in progress resumes without checking the
            // allowed type, while an available update must allow the immediate type.
            if((isUpdateAvailable && appUpdateInfo.isUpdateTypeAllowed(updateType)) || isUpdateInProgress
            ){
                // The flow's outcome arrives through activityResultLauncher, which the caller
                // registers, not through this method.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    activityResultLauncher,
                    AppUpdateOptions.newBuilder(updateType)
                        .setAllowAssetPackDeletion(false)
                        .build()
                )
                DevicesService.isAppUpdatePending = true
            } else {
                DevicesService.isAppUpdatePending = false
            }
            // Runs after the decision above, so these statuses override the flag, and any other
            // status leaves it as just set. For example, an available update reporting FAILED
            // still starts the flow but ends with the flag false.
            when (appUpdateInfo.installStatus()) {
                InstallStatus.FAILED -> {
                    DevicesService.isAppUpdatePending = false
                }
                InstallStatus.INSTALLED -> {
                    DevicesService.isAppUpdatePending = false
                    // Clears the flag before recreating the passed activity.
                    context.recreate()
                }
                InstallStatus.PENDING -> {
                    DevicesService.isAppUpdatePending = true
                }
                InstallStatus.DOWNLOADED -> {
                    DevicesService.isAppUpdatePending = true
                }
            }
        }
    }
}
