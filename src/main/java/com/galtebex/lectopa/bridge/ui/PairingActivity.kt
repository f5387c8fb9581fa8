package com.galtebex.lectopa.bridge.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.galtebex.lectopa.bridge.net.WsForegroundService

class PairingActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val intent =
      Intent(this, WsForegroundService::class.java).apply {
        action = "com.galtebex.lectopa.bridge.START_WS"
      }
    // From Android O on, a background-capable start must go through startForegroundService, and
    // the service must then call startForeground promptly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
    else startService(intent)
    setContent { MaterialTheme { PairingScreen(onClose = { finish() }) } }
  }
}
