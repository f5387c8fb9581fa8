/*
 * Drives the pairing screen under Robolectric on a fixed 480x800 dp screen and checks what it
 * shows. Opening it must start WsForegroundService and show the address, port and a countdown. Its
 * QR code is read back from a screenshot and parsed as Pairing.Payload JSON. Regenerate must
 * replace the token so the first one stops validating, and Done must finish the activity.
 */
package com.galtebex.lectopa.bridge.ui

import com.galtebex.lectopa.bridge.Screens
import com.galtebex.lectopa.bridge.net.Pairing
import com.galtebex.lectopa.bridge.net.Protocol
import com.galtebex.lectopa.bridge.net.WsForegroundService
import com.galtebex.lectopa.bridge.net.WsServerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class PairingScreenTest {
    /**
     * Runs after each test, so a server started by the activity does not carry over into later
     * tests.
     */
    @After fun stopServer() = WsServerHolder.stop()

    private fun shownPayload(activity: PairingActivity, png: String): Pairing.Payload =
        Protocol.getJSON().decodeFromString(Pairing.Payload.serializer(), Screens.decodeQr(Screens.capture(activity, png)))

    @Test fun showsTheQrOfAOneTimeTokenAndRegeneratesIt() {
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        Screens.idle()
        // Robolectric records the service start instead of running it, and nextStartedService
        // takes the recorded intent.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(WsForegroundService::class.java.name, started.component!!.className)

        val texts = Screens.texts(activity)
        assertTrue(texts.toString(), "Pair a phone" in texts)
        assertTrue(texts.toString(), texts.any { it.matches(Regex("IP: [0-9.]+")) })
        assertTrue(texts.toString(), "Port: 28734" in texts)
        assertTrue(texts.toString(), "Expires in 300 s" in texts)
        Thread.sleep(1200) // the countdown's delay runs on the wall clock
        Screens.idle()
        assertTrue(Screens.texts(activity).toString(), "Expires in 299 s" in Screens.texts(activity))

        val first = shownPayload(activity, "pairing")
        assertEquals(28734, first.port)
        assertTrue(Pairing.isTokenValid(first.token))
        // A token already counts as invalid at exactly its exp time.
        assertFalse(Pairing.isTokenValid(first.token, now = first.exp))

        Screens.click(activity, "Regenerate")
        // Regenerating resets the countdown to the full 300 s.
        assertTrue("Expires in 300 s" in Screens.texts(activity))
        val second = shownPayload(activity, "pairing-regenerated")
        // The earlier token stops validating as well, not only its picture on screen.
        assertFalse(Pairing.isTokenValid(first.token))
        assertTrue(Pairing.isTokenValid(second.token))

        Screens.click(activity, "Done")
        assertTrue(activity.isFinishing)
    }
}
