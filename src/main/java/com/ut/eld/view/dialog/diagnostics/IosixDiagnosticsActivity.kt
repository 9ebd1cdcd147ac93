/*
 * Puts the diagnostics fragment into the content view.
 */
package com.ut.eld.view.dialog.diagnostics

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Hosts the IOSiX diagnostics screen; started for result (RESULT_OK after a firmware roll). */
class IosixDiagnosticsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, IosixDiagnosticsFragment.newInstance())
                .commit()
        }
    }
}
