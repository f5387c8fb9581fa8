/*
 * Asks for the camera permission from a short-lived activity. If the permission is already held,
 * onCreate closes the activity at once; otherwise it starts the system request through the
 * launcher, whose callback shows a success or denial toast and then closes the activity.
 */
package com.galtebex.lectopa.bridge.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.galtebex.lectopa.bridge.R

class PermissionRequestActivity : ComponentActivity() {

    private val launcher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            Toast.makeText(this, R.string.activate_success, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.cam_perm_denied, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                // When the permission is already granted, the activity closes with no toast and
                // the launcher is never started.
                finish()
            }
            else -> launcher.launch(Manifest.permission.CAMERA)
        }
    }
}
