/*
 * Keeps the WebSocket server from WsServerHolder running in a foreground service with an ongoing
 * status notification. Any start intent whose action is not ACTION_STOP makes the service
 * foreground with a notification built from Prefs.mode and the local IP, starts the server, and
 * asks to be restarted (START_STICKY). ACTION_STOP stops the server, removes the notification and
 * ends the service. Server start and stop failures are logged and do not crash the service.
 */
package com.galtebex.lectopa.bridge.net

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.ui.SettingsActivity

/**
 * Foreground service that keeps the WS server alive in the background and
 * shows a persistent status notification for the current mode.
 */
class WsForegroundService : LifecycleService() {

    companion object {
        private const val TAG = "LectopaWsSvc"
        const val ACTION_START = "com.galtebex.lectopa.bridge.START_WS"
        const val ACTION_STOP  = "com.galtebex.lectopa.bridge.STOP_WS"
    }

    /**
     * The super call lets LifecycleService dispatch its lifecycle events; returning null means
     * clients cannot bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A sticky restart delivers a null intent, which takes the start branch, as does
        // ACTION_START or any other action.
        when (intent?.action) {
            ACTION_STOP -> {
                stopWs()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                // Going foreground first keeps the service within the platform's limit on calling
                // startForeground after a foreground start.
                startForegroundCompat(buildNotification())
                startWs()
                return START_STICKY
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After ACTION_STOP this runs a second stop, which stopWs tolerates because it catches
        // failures.
        stopWs()
    }

    private fun startWs() {
        // If the server fails to start, the service and its notification stay up.
        try { WsServerHolder.start(this) } catch (t: Throwable) {
            Log.e(TAG, "WS start failed", t)
        }
    }

    private fun stopWs() {
        try { WsServerHolder.stop() } catch (t: Throwable) {
            Log.w(TAG, "WS stop failed", t)
        }
    }

    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct; FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        val openSettings = PendingIntent.getActivity(
            this, 0,
            Intent(this, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setPackage makes the broadcast explicit, so only this app receives it.
        val toggleImeIntent = PendingIntent.getBroadcast(
            this, 1,
            Intent("com.galtebex.lectopa.bridge.TOGGLE_IME").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val ip = Pairing.primaryLocalIp(this) ?: "0.0.0.0"
        // Any mode other than remote or standalone shows the dual-mode text.
        val body = when (Prefs.mode) {
            Prefs.MODE_REMOTE     -> getString(R.string.notif_body_mode_a, ip, Pairing.PORT)
            Prefs.MODE_STANDALONE -> getString(R.string.notif_body_mode_b)
            else                  -> getString(R.string.notif_body_dual)
        }
        return NotificationCompat.Builder(this, "lectopa_bridge_status")
            .setSmallIcon(R.drawable.ic_keyboard)
            .setContentTitle(getString(R.string.notif_title_on))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOngoing(true)
            .setContentIntent(openSettings)
            .addAction(R.drawable.ic_keyboard, getString(R.string.notif_action_toggle), toggleImeIntent)
            .addAction(R.drawable.ic_keyboard, getString(R.string.notif_action_open),   openSettings)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startForegroundCompat(notif: Notification) {
        // From API 34 the foreground type must be passed and must match the manifest declaration;
        // both branches use id 1001, so the notification is the same one.
        if (Build.VERSION.SDK_INT >= 34) {
            // dataSync foreground type for the local LAN listener.
            startForeground(1001, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1001, notif)
        }
    }
}
