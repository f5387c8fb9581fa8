/*
 * The activity starts WsForegroundService with ACTION_START, then shows a Compose pairing screen.
 * The screen asks Pairing for the local IP, builds a payload, serializes it to JSON and renders
 * that as a QR bitmap. It then counts down from 300 seconds and bumps regenerateKey, which
 * restarts the whole effect with a fresh payload. The Regenerate button bumps the same key. Done
 * only finishes the activity and does not stop the service.
 */
package com.galtebex.lectopa.bridge.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.net.Pairing
import com.galtebex.lectopa.bridge.net.WsForegroundService
import kotlinx.coroutines.delay

class PairingActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val intent =
      Intent(this, WsForegroundService::class.java).apply {
        action = WsForegroundService.ACTION_START
      }
    // startForegroundService exists only from API 26 (Android 8.0), so older versions fall back to
    // startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
    else startService(intent)
    setContent { MaterialTheme { PairingScreen(onFinish = { finish() }) } }
  }
}

/**
 * Shows a QR code with this device's IP, port and a pairing payload.
 * The payload is regenerated every 5 minutes or on request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PairingScreen(onFinish: () -> Unit) {
    val ctx = LocalContext.current
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var ipStr by remember { mutableStateOf("--") }
    var secondsLeft by remember { mutableStateOf(300) }
    // Its only use is as the LaunchedEffect key; each increment means a new payload.
    var regenerateKey by remember { mutableStateOf(0) }

    // A key change cancels the running coroutine inside delay and launches a new one. For example,
    // pressing Regenerate with 120 seconds left brings a new QR and resets the timer to 300.
    LaunchedEffect(regenerateKey) {
        val ip = Pairing.primaryLocalIp(ctx) ?: "0.0.0.0"
        ipStr = ip
        val payload = Pairing.generatePayload(ip)
        val json = Pairing.serializePayload(payload)
        qrBitmap = Pairing.renderQr(json)
        // Reset before the loop, so a restart never resumes the old count.
        secondsLeft = 300
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
        // Bumping its own key makes the effect relaunch, so a new QR appears every 300 seconds for
        // as long as the screen is shown.
        regenerateKey += 1
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.pair_title)) }) }
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.pair_instructions),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(16.dp))
            // Nothing is drawn until the first bitmap exists.
            qrBitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = stringResource(R.string.pair_qr_label),
                    modifier = Modifier.size(320.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.pair_ip_label, ipStr))
            // The same port as in the payload, which the server listens on.
            Text(stringResource(R.string.pair_port_label, Pairing.PORT))
            // Recomposes each second as secondsLeft drops.
            Text(stringResource(R.string.pair_expires_in, secondsLeft))
            Spacer(Modifier.height(24.dp))
            Button(onClick = { regenerateKey += 1 }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.pair_regenerate))
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.pair_done))
            }
        }
    }
}
