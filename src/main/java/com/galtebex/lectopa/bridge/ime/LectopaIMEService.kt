package com.galtebex.lectopa.bridge.ime

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.net.Pairing
import com.galtebex.lectopa.bridge.net.WsForegroundService
import com.galtebex.lectopa.bridge.net.WsServerHolder
import com.galtebex.lectopa.bridge.scan.BarcodeScanner
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.ui.PermissionRequestActivity
import com.galtebex.lectopa.bridge.ui.SettingsActivity

/**
 * The IME surface. Three modes:
 *
 *  - **remote** — UI is a tiny status panel; barcodes arrive from
 *    the WebSocket server and are committed into the focused field.
 *  - **standalone** — UI is a CameraX preview; barcodes are detected
 *    by [BarcodeScanner] and injected directly.
 *  - **dual** — UI behaves like standalone (camera preview) and also
 *    keeps the WebSocket server running, so codes can come from both.
 */
class LectopaIMEService : InputMethodService(), LifecycleOwner {

    /**
     * The service acts as its own LifecycleOwner so the camera can bind to it. Events are driven
     * by hand from the IME callbacks.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentMode: String = Prefs.MODE_REMOTE

    // UI handles, populated when an input view is built.
    private var modeAStatusText: TextView? = null
    private var modeASubStatusText: TextView? = null
    private var modeAScansText: TextView? = null
    private var modeBStatusText: TextView? = null
    private var modeBScansText: TextView? = null
    private var torchButton: Button? = null
    private var permOverlay: View? = null

    private var previewView: PreviewView? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var torchOn = false
    private var currentRootView: View? = null

    // Auto-torch based on the ambient light sensor. Two-direction
    // hysteresis: turn ON below 18 lux, turn OFF above 45 lux.
    // 2-second cooldown between switches so the torch doesn't strobe.
    private var sensorManager: SensorManager? = null
    private var lightSensor: Sensor? = null
    private var autoTorchOn = false
    private var manualTorchOverride = false
    private var lastTorchSwitchMs = 0L
    private val lightListener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // A manual tap freezes auto control until the next onCreateInputView resets the flag.
            // Together with stopLightSensor this is a second guard against late events.
            if (manualTorchOverride) return
            val lux = e.values.firstOrNull() ?: return
            val now = System.currentTimeMillis()
            // This 2-second cooldown applies to both directions. A reading that arrives too soon
            // is dropped, not deferred, so the next switch waits for a fresh sensor event.
            if (now - lastTorchSwitchMs < 2000) return
            when {
                // The gap between 18 and 45 lux is dead band. Readings inside it never change
                // state, so small flicker near one threshold can't toggle the torch.
                lux < 18f && !autoTorchOn -> {
                    autoTorchOn = true
                    lastTorchSwitchMs = now
                    barcodeScanner?.setTorch(true)
                    torchButton?.text = "🔦"
                }
                lux > 45f && autoTorchOn -> {
                    autoTorchOn = false
                    lastTorchSwitchMs = now
                    barcodeScanner?.setTorch(false)
                    torchButton?.text = "💡"
                }
            }
        }
        override fun onAccuracyChanged(s: Sensor?, accuracy: Int) { /* unused */ }
    }

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // These callbacks run on whatever thread WsServerHolder uses. Both hop to the main thread,
        // which owns the panel; the scan injector waits there for injectBarcode's result.
        WsServerHolder.scanInjector = { code, format, _ ->
            java.util.concurrent.FutureTask { injectBarcode(code, format) }.also { mainHandler.post(it) }.get()
        }
        WsServerHolder.stateListener = { connected, peer ->
            mainHandler.post { refreshModeAStatus(connected, peer) }
        }
        ensureWsRunningIfNeeded()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        WsServerHolder.scanInjector = null
        WsServerHolder.stateListener = null
        barcodeScanner?.stop()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        currentMode = Prefs.mode
        // Clearing the shared dedup state means a code scanned in the previous session is accepted
        // again.
        BarcodeScanner.resetDedup()      // fresh dedup window per IME session
        manualTorchOverride = false      // each time the keyboard opens,
        autoTorchOn = false              // start from "hands-off" state
        val view = when (currentMode) {
            Prefs.MODE_STANDALONE -> buildModeBView()
            Prefs.MODE_DUAL       -> buildModeBView()   // reuse — adds WS too
            else                  -> buildModeAView()
        }
        currentRootView = view
        // ON_START is raised here rather than in onStartInputView, because the view exists only
        // from this point. ON_RESUME and ON_PAUSE then follow each input-view start and finish.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        ensureWsRunningIfNeeded()
        if (currentMode == Prefs.MODE_STANDALONE || currentMode == Prefs.MODE_DUAL) {
            startCameraIfPermitted()
            startLightSensor()
        }
        refreshAllStatus()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        stopLightSensor()
        barcodeScanner?.stop()
    }

    /** Register the ambient-light listener if we have a SensorManager. */
    private fun startLightSensor() {
        // After a manual toggle the listener stays unregistered for the rest of this keyboard
        // session, even across onStartInputView calls.
        if (manualTorchOverride) return
        if (sensorManager == null) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
        }
        // Devices without a light sensor get no listener, and the torch then changes only by hand.
        lightSensor?.let { sensorManager?.registerListener(lightListener, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    private fun stopLightSensor() {
        // Unregistering a listener that was never registered, or one with a null manager, must not
        // crash the service when the view finishes.
        try { sensorManager?.unregisterListener(lightListener) } catch (_: Throwable) {}
    }

    // ---- View builders -----------------------------------------------

    private fun buildModeAView(): View {
        val v = layoutInflater.inflate(R.layout.ime_mode_a, null)
        modeAStatusText    = v.findViewById(R.id.imeStatusLine)
        modeASubStatusText = v.findViewById(R.id.imeSubStatusLine)
        modeAScansText     = v.findViewById(R.id.imeScansToday)
        v.findViewById<Button>(R.id.imeBtnSettings).setOnClickListener { openSettings() }
        v.findViewById<Button>(R.id.imeBtnSwitchIme).setOnClickListener { switchToPreviousIme() }
        refreshAllStatus()
        return v
    }

    private fun buildModeBView(): View {
        val v = layoutInflater.inflate(R.layout.ime_mode_b, null)

        // Pre-set keyboard height: 55% of the screen, at least 280 dp.
        try {
            val dm = resources.displayMetrics
            val minH = (280 * dm.density).toInt()              // dp floor
            // The dp floor wins on short screens. With a 1000 px height and density 3.0, 55% is
            // 550 px but the floor is 840 px, so 840 is used.
            val target = (dm.heightPixels * 0.55f).toInt().coerceAtLeast(minH)
            v.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, target
            )
        } catch (_: Throwable) { /* leave wrap_content default */ }

        previewView = v.findViewById<PreviewView>(R.id.imeBPreview)?.apply {
            // COMPATIBLE uses a TextureView instead of the default SurfaceView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        permOverlay     = v.findViewById(R.id.imeBPermOverlay)
        modeBStatusText = v.findViewById(R.id.imeBStatus)
        modeBScansText  = v.findViewById(R.id.imeBScansToday)
        torchButton     = v.findViewById<Button>(R.id.imeBBtnTorch)
        torchButton?.text = if (torchOn) "🔦" else "💡"
        torchButton?.setOnClickListener { toggleTorch() }
        v.findViewById<Button>(R.id.imeBBtnSettings).setOnClickListener { openSettings() }
        v.findViewById<Button>(R.id.imeBBtnSwitchIme).setOnClickListener { switchToPreviousIme() }
        v.findViewById<Button>(R.id.imeBBtnGrant).setOnClickListener {
            requestCameraPermissionViaActivity()
        }
        refreshAllStatus()
        return v
    }

    // ---- Camera lifecycle --------------------------------------------

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    private fun startCameraIfPermitted() {
        val preview = previewView ?: return
        if (!hasCameraPermission()) {
            permOverlay?.visibility = View.VISIBLE
            return
        }
        permOverlay?.visibility = View.GONE
        // Any previous scanner is stopped before it is replaced, so two instances never bind the
        // camera at the same time.
        barcodeScanner?.stop()
        barcodeScanner = BarcodeScanner(this) { code, format ->
            mainHandler.post { injectBarcode(code, format) }
        }
        // Wait for the PreviewView to be laid out so it has a real size, then bind.
        preview.post {
            barcodeScanner?.start(this, preview)
            // If the user already toggled the torch manually, keep that;
            // otherwise let the auto-sensor's last decision win.
            barcodeScanner?.setTorch(if (manualTorchOverride) torchOn else autoTorchOn)
        }
    }

    private fun toggleTorch() {
        // Once the user explicitly taps the torch button, we lock the
        // sensor out — manual wins until the keyboard re-opens.
        torchOn = !(if (manualTorchOverride) torchOn else autoTorchOn)
        manualTorchOverride = true
        stopLightSensor()
        barcodeScanner?.setTorch(torchOn)
        torchButton?.text = if (torchOn) "🔦" else "💡"
    }

    private fun requestCameraPermissionViaActivity() {
        // IMEs can't show permission dialogs directly, so launch
        // PermissionRequestActivity instead.
        val intent = Intent(this, PermissionRequestActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    // ---- WebSocket lifecycle -----------------------------------------

    private fun ensureWsRunningIfNeeded() {
        val mode = Prefs.mode
        // Only remote and dual modes need the server. The mode is read fresh from Prefs here, not
        // from currentMode, so onCreate still works before any view has been built.
        if ((mode == Prefs.MODE_REMOTE || mode == Prefs.MODE_DUAL) &&
            !WsServerHolder.isRunning) {
            val svc = Intent(this, WsForegroundService::class.java).apply {
                action = WsForegroundService.ACTION_START
            }
            // From API 26 a background start of this service must use startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(svc) else startService(svc)
        }
    }

    // ---- Injection ---------------------------------------------------

    /** Returns true if the text was committed, false when there is no
     *  InputConnection. */
    fun injectBarcode(code: String, format: String?): Boolean {
        // With no focused editor the scan is reported as failed on whichever panel is showing, and
        // the scan count is left unchanged.
        val ic: InputConnection = currentInputConnection ?: run {
            Log.w(TAG, "no inputConnection — could not inject $code")
            modeAScansText?.text = getString(R.string.ime_inject_failed)
            modeBStatusText?.text = getString(R.string.ime_inject_failed)
            return false
        }

        val prefix = "" // always empty
        val suffix = if (Prefs.appendTab) "\t" else ""

        // The batch groups the code and the tab into one edit for the editor. The finally block
        // keeps begin and end balanced if a commit throws.
        ic.beginBatchEdit()
        try {
            if (prefix.isNotEmpty()) ic.commitText(prefix, 1)
            ic.commitText(code, 1)
            if (suffix.isNotEmpty()) ic.commitText(suffix, 1)
            if (Prefs.appendEnter) {
                // Enter is sent as a down and up key pair, not as "\n" text, so the editor sees a
                // real Enter press.
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_ENTER))
            }
        } finally {
            ic.endBatchEdit()
        }
        bumpScansToday()
        refreshAllStatus()
        playScanFeedback()

        // Optional auto-dismiss shortly after the scan.
        if (Prefs.returnAfterScan) {
            // The 180 ms delay lets the feedback start and the commit settle before the keyboard
            // hides.
            mainHandler.postDelayed({
                try { requestHideSelf(0) } catch (_: Throwable) { /* ignore */ }
            }, 180)
        }
        return true
    }

    /**
     * Confirmation feedback for a successful scan: a short beep plus a
     * haptic pulse.
     *
     * The tone is synthesised on a private AudioTrack on STREAM_MUSIC,
     * so no WAV asset is needed.
     */
    private fun playScanFeedback() {
        playBeep()
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // From API 31 the default vibrator is reached through VibratorManager.
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vm.defaultVibrator.vibrate(android.os.VibrationEffect.createOneShot(40, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
                @Suppress("DEPRECATION")
                v.vibrate(40)
            }
        } catch (_: Throwable) { /* haptic is optional */ }
    }

    /**
     * Generate and play a single 90 ms tone at 2.7 kHz with a fast
     * envelope. The track is released once playback reaches the end.
     */
    private fun playBeep() {
        try {
            val sampleRate = 44100
            val freqHz = 2700.0     // single piercing tone
            val durationMs = 90
            val numSamples = sampleRate * durationMs / 1000
            val samples = ShortArray(numSamples)
            // Linear fade-in / fade-out to avoid clicks. ~3 ms each.
            val fadeSamples = (sampleRate * 0.003).toInt().coerceAtLeast(1)
            for (i in 0 until numSamples) {
                val env = when {
                    i < fadeSamples -> i.toDouble() / fadeSamples
                    // The fade-out mirrors the fade-in: at 44100 Hz, fadeSamples is 132, so the
                    // last 132 samples ramp from 1.0 toward 0. numSamples is 3969 (44100 * 90 /
                    // 1000).
                    i > numSamples - fadeSamples -> (numSamples - i).toDouble() / fadeSamples
                    else -> 1.0
                }
                val s = kotlin.math.sin(2.0 * Math.PI * freqHz * i / sampleRate) * env
                // Scaling by Short.MAX_VALUE keeps the envelope-limited sine within the 16-bit
                // range, so toShort never wraps.
                samples[i] = (s * Short.MAX_VALUE).toInt().toShort()
            }
            val track = android.media.AudioTrack(
                android.media.AudioManager.STREAM_MUSIC,
                sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                samples.size * 2,
                android.media.AudioTrack.MODE_STATIC
            )
            track.write(samples, 0, samples.size)
            // Auto-release when playback reaches the end so we don't leak.
            track.setNotificationMarkerPosition(samples.size)
            track.setPlaybackPositionUpdateListener(object : android.media.AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: android.media.AudioTrack?) {
                    try { t?.release() } catch (_: Throwable) { /* ignore */ }
                }
                override fun onPeriodicNotification(t: android.media.AudioTrack?) { /* unused */ }
            })
            track.play()
        } catch (_: Throwable) { /* audio failure is non-fatal */ }
    }

    // ---- Helpers -----------------------------------------------------

    private fun bumpScansToday() {
        val today = todayKey()
        // The counter resets when the stored date key differs from today, so the first scan of a
        // new local day counts as 1.
        if (Prefs.scansTodayKey != today) {
            Prefs.scansTodayKey = today
            Prefs.scansTodayCount = 0
        }
        Prefs.scansTodayCount++
    }

    private fun todayKey(): String =
        android.text.format.DateFormat.format("yyyy-MM-dd", java.util.Date()).toString()

    private fun refreshAllStatus() {
        val today = todayKey()
        // A count stored under an older date shows as 0 without changing Prefs. The reset happens
        // on the next scan.
        val count = if (Prefs.scansTodayKey == today) Prefs.scansTodayCount else 0
        // Dual mode falls into the else branch and shows the camera hint, because it uses the
        // camera layout.
        when (currentMode) {
            Prefs.MODE_REMOTE -> {
                val peer = WsServerHolder.currentPeer()
                refreshModeAStatus(peer != null, peer)
            }
            else -> modeBStatusText?.text = getString(R.string.ime_mode_b_hint)
        }
        modeAScansText?.text = getString(R.string.ime_scans_today, count)
        modeBScansText?.text = getString(R.string.ime_scans_today, count)
    }

    private fun refreshModeAStatus(connected: Boolean, peer: String?) {
        val ip = Pairing.primaryLocalIp(this) ?: "--"
        when {
            // A connected flag with no peer name falls through to the waiting or disconnected
            // text.
            connected && peer != null ->
                modeASubStatusText?.text = getString(R.string.ime_status_connected, peer)
            WsServerHolder.isRunning ->
                modeASubStatusText?.text = getString(R.string.ime_status_waiting, ip)
            else ->
                modeASubStatusText?.text = getString(R.string.ime_status_disconnected)
        }
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun switchToPreviousIme() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // From API 28 the service can switch back itself. Older versions show the system
            // picker instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                switchToPreviousInputMethod()
            } else {
                imm.showInputMethodPicker()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "switch ime failed", e)
        }
    }

    companion object { private const val TAG = "LectopaIME" }
}
