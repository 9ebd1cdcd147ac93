/*
 * Contract for checking for an app update and starting its flow through an activity result
 * launcher.
 */
package app.appupdate

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity

interface AppUpdateChecker {
    fun checkForUpdate(context: AppCompatActivity, activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>)
}
