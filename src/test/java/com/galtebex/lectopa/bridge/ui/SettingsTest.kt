/*
 * Checks the settings screen, the keyboard panel's buttons, the foreground service's notification
 * and the injection test screen under Robolectric. Prefs.mode is written by the screen or by the
 * test, then read by the keyboard and the service, so the mode decides which panel or notification
 * text appears. Two shadows stand in for system calls and count them in static counters that are
 * never reset, so each check reads the count just before the action and expects one more. The
 * shared server is stopped after every test.
 */
package com.galtebex.lectopa.bridge.ui

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.Screens
import com.galtebex.lectopa.bridge.ime.LectopaIMEService
import com.galtebex.lectopa.bridge.net.WsForegroundService
import com.galtebex.lectopa.bridge.net.WsServerHolder
import com.galtebex.lectopa.bridge.storage.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowService

/** Records the keyboard picker, which the system would show. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    /**
     * Replaces showInputMethodPicker only while this shadow is listed in the test class's Config;
     * counting the call is its only effect.
     */
    @Implementation
    fun showInputMethodPicker() { shown++ }

    /**
     * Kept for the whole run, across tests, which is why readers compare against a value taken
     * just before.
     */
    companion object { var shown = 0 }
}

/** Records the keyboard's request to go back to the previous one, which the system would carry out. */
@Implements(InputMethodService::class)
class SwitchBackShadow : ShadowService() {
    /**
     * Returning true reports the switch as done.
     */
    @Implementation
    fun switchToPreviousInputMethod(): Boolean { switched++; return true }

    companion object { var switched = 0 }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", shadows = [PickerShadow::class, SwitchBackShadow::class])
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun stopServer() = WsServerHolder.stop()

    /**
     * Each call removes one recorded activity start from the application's queue, so two calls
     * read two different starts.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun choosingStandaloneGivesTheKeyboardTheCameraPanel() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Screens.idle()
        val texts = Screens.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Mode", "Remote", "Standalone", "Dual", "Pair a phone")))
        Screens.click(activity, "Standalone")
        // Clicking the option writes the mode to Prefs at once, with no separate save step.
        assertEquals(Prefs.MODE_STANDALONE, Prefs.mode)
        Screens.capture(activity, "settings")
        val ime = Robolectric.buildService(LectopaIMEService::class.java).create().get()
        // A keyboard created after the change builds its panel from the new mode, and in
        // standalone mode that panel holds the camera preview view.
        assertNotNull(ime.onCreateInputView().findViewById(R.id.imeBPreview))

        Screens.click(activity, "Pair a phone")
        assertEquals(PairingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun keyboardButtonsOpenSettingsAndSwitchBack() {
        val panel = Robolectric.buildService(LectopaIMEService::class.java).create().get().onCreateInputView()
        panel.findViewById<Button>(R.id.imeBtnSettings).performClick()
        val intent = started()
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // The keyboard starts the activity from a service context, which has no task of its own,
        // so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val switched = SwitchBackShadow.switched
        panel.findViewById<Button>(R.id.imeBtnSwitchIme).performClick()
        assertEquals(switched + 1, SwitchBackShadow.switched)
    }

    @Test fun notificationTellsTheModeAndItsToggleShowsThePicker() {
        // Remote mode's text names the tablet's address, which differs from machine to machine, so
        // it is matched with .+.
        val bodies = mapOf(
            Prefs.MODE_REMOTE to Regex("Remote mode: the phone connects to .+, port 28734"),
            Prefs.MODE_STANDALONE to Regex("Standalone mode: the camera reads the codes"),
            Prefs.MODE_DUAL to Regex("Dual mode: codes come from the phone and the camera"),
        )
        for ((mode, body) in bodies) {
            Prefs.mode = mode
            // Delivers ACTION_START through onStartCommand with flags 0 and start id 1.
            val svc = Robolectric.buildService(WsForegroundService::class.java, Intent(WsForegroundService.ACTION_START))
                .create().startCommand(0, 1).get()
            val n = shadowOf(svc).lastForegroundNotification
            assertTrue(shadowOf(n).contentText.toString(), body.matches(shadowOf(n).contentText))
            assertEquals("lectopa_bridge_status", n.channelId)
            assertTrue(WsServerHolder.isRunning)

            val shown = PickerShadow.shown
            // Sending the action's PendingIntent queues work on the main thread, so the looper is
            // idled before the counter is checked.
            n.actions.first { it.title == "Switch keyboard" }.actionIntent.send()
            ShadowLooper.idleMainLooper()
            assertEquals(shown + 1, PickerShadow.shown)
            n.contentIntent.send()
            // started() takes the next start recorded on the application, which here is the one
            // the notification's content intent just made.
            assertEquals(SettingsActivity::class.java.name, started().component!!.className)

            val stop = Robolectric.buildService(WsForegroundService::class.java, Intent(WsForegroundService.ACTION_STOP))
                .create().startCommand(0, 2).get()
            // A second service instance gets ACTION_STOP, and it must stop the server that
            // WsServerHolder shares and then stop itself.
            assertFalse(WsServerHolder.isRunning)
            assertTrue(shadowOf(stop).isStoppedBySelf)
        }
    }

    @Test fun injectTestScreenFocusesItsField() {
        val activity = Robolectric.buildActivity(InjectTestActivity::class.java).setup().get()
        // setup() takes the activity through resume, so its field already has focus without any
        // click.
        assertTrue(activity.window.decorView.findFocus() is EditText)
    }
}
