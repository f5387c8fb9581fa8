/*
 * Runs once at process start, before any activity, service or receiver of the app is created, so
 * Prefs is ready for all of them; from API 26 it also registers the low-importance channel for the
 * status notification.
 */
package com.galtebex.lectopa.bridge

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.galtebex.lectopa.bridge.storage.Prefs

/** Opens Prefs before any part reads it, and creates the channel of the status notification. */
class LectopaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                "lectopa_bridge_status",
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.notif_channel_desc)
            // Repeating this on every start is harmless: a channel that already exists keeps the
            // user's settings, and only its name and description are updated.
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
