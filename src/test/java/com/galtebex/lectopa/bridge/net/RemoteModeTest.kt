/*
 * Runs the keyboard in remote mode against stub phones that speak the protocol. The tests cover
 * pairing and reconnecting, typed scans with their suffixes and the daily count, and the replies
 * to an old version, a wrong, malformed or reused token, an unknown phone, a plaintext scan after
 * the handshake, and a scan with no bound field. host is built lazily on first use, and @After
 * stops it.
 */
package com.galtebex.lectopa.bridge.net

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.stubs.Host
import com.galtebex.lectopa.bridge.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteModeTest {
    private val json = Protocol.getJSON()
    private val host by lazy { Host(Prefs.MODE_REMOTE) }

    @After fun stop() = host.stop()

    private fun error(frame: String) = json.decodeFromString(Protocol.ErrorMsg.serializer(), frame)

    @Test fun pairedPhoneScansAreTypedAckedAndCounted() {
        assertTrue(host.text(R.id.imeSubStatusLine), host.text(R.id.imeSubStatusLine).startsWith("Waiting for the phone at "))
        val phone = host.pairedPhone("Pixel")
        assertEquals("Connected to Pixel", host.text(R.id.imeSubStatusLine))

        // The suffix follows the settings at the moment of each scan, Enter for 111 and Tab for
        // 222, which gives 111\n222\t below.
        Prefs.appendEnter = true
        Prefs.appendTab = false
        val first = phone.scan("111", seq = 1)
        Prefs.appendEnter = false
        Prefs.appendTab = true
        val second = phone.scan("222", seq = 2)
        host.idle()
        assertEquals(listOf(1L to true, 2L to true), listOf(first.seq to first.injected, second.seq to second.injected))
        // A scan whose seq was already handled in this session is refused, not typed again.
        phone.sendEncrypted(json.encodeToString(Protocol.Scan.serializer(), Protocol.Scan(code = "111", seq = 1)))
        assertEquals(Protocol.ErrorCode.UNAUTHORIZED, error(phone.receiveDecrypted()).code)
        assertEquals("111\n222\t", host.field.text.toString())
        assertEquals("Scans today: 2", host.text(R.id.imeScansToday))
        assertEquals("Connected to Pixel", host.text(R.id.imeSubStatusLine))

        // A phone paired before goes straight from hello to the handshake on a new connection.
        phone.close()
        phone.connect().hello()
        // The handshake's reply is a ConfigPush with the suffix settings last set, Enter off and
        // Tab on.
        val config = json.decodeFromString(Protocol.ConfigPush.serializer(), phone.handshake(Prefs.x25519PubBase64!!))
        assertEquals(Protocol.ConfigPush(append_enter = false, append_tab = true), config)
        assertTrue(phone.scan("333", seq = 3).injected)
    }

    @Test fun protocolErrorsGetTheirReplies() {
        // Version 1 is below the minimum, so the reply is a VersionMismatch naming 2 rather than
        // an error frame.
        val old = json.decodeFromString(Protocol.VersionMismatch.serializer(), host.phone().hello(version = 1))
        assertEquals(Protocol.VersionMismatch(min_required = 2, current = 1), old)

        val payload = Pairing.generatePayload("127.0.0.1")
        val paired = host.phone().apply { hello() }
        assertEquals(Protocol.ErrorCode.UNAUTHORIZED, error(paired.pair("not-the-token", "Pixel")).code)
        assertNull(Prefs.pairedPhonePub)
        // A key that is not Base64, sent with the right token, yields INTERNAL and stores nothing;
        // the token remains usable, because the next pair with it succeeds.
        paired.send("""{"type":"pair_request","phone_pub":"not base64","token":"${payload.token}"}""")
        assertEquals(Protocol.ErrorCode.INTERNAL, error(paired.receive()).code)
        assertNull(Prefs.pairedPhonePub)
        assertEquals("pair_ok", Protocol.typeOf(paired.pair(payload.token, "Pixel")))

        // The successful pair consumed the token, so a second phone offering it is refused, and
        // the stored key stays the first phone's.
        val late = host.phone().apply { hello() }
        assertEquals(Protocol.ErrorCode.UNAUTHORIZED, error(late.pair(payload.token, "Other")).code)
        assertEquals(paired.publicKey, Prefs.pairedPhonePub)

        val stranger = host.phone().apply { hello() }
        assertEquals("unknown phone", error(stranger.handshake(payload.pub)).message)

        paired.connect().hello()
        paired.handshake(payload.pub)
        // After the handshake a plaintext scan is answered with an encrypted UNAUTHORIZED, and
        // nothing is typed.
        paired.send("""{"type":"scan","code":"plain","seq":1}""")
        assertEquals(Protocol.ErrorCode.UNAUTHORIZED, error(paired.receiveDecrypted()).code)
        assertEquals("", host.field.text.toString())
    }

    @Test fun scanWithNoBoundFieldIsNotInjected() {
        val phone = host.pairedPhone("Pixel")
        (host.ime.onCreateInputMethodInterface() as InputMethod).startInput(null, EditorInfo())
        assertFalse(phone.scan("111", seq = 1).injected)
        // When a scan fails, the count line shows the inject-failed text and the stored count
        // stays 0.
        assertEquals(host.ime.getString(R.string.ime_inject_failed), host.text(R.id.imeScansToday))
        assertEquals(0, Prefs.scansTodayCount)
    }
}
