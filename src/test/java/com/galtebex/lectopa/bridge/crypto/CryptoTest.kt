/*
 * Plain JUnit checks of Crypto: a frame survives encryption and a Base64 round trip but is refused
 * after one byte changes, and both ends of an X25519 exchange derive the same 32-byte session key.
 */
package com.galtebex.lectopa.bridge.crypto

import com.google.crypto.tink.subtle.X25519
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CryptoTest {
    @Test fun frameRoundTripsAndTamperingIsRefused() {
        val key = Crypto.randomBytes(32)
        val blob = Crypto.unb64(Crypto.b64(Crypto.encrypt(key, "scan".toByteArray(), 5)))
        assertEquals("scan", String(Crypto.decrypt(key, blob)))
        // The last byte belongs to the GCM tag, so changing it must make decrypt throw
        // AEADBadTagException.
        blob[blob.size - 1] = (blob.last() + 1).toByte()
        try {
            Crypto.decrypt(key, blob)
            throw AssertionError("tampered frame decrypted")
        } catch (_: AEADBadTagException) {
        }
    }

    @Test fun bothSidesDeriveTheSameSessionKey() {
        val tablet = X25519.generatePrivateKey()
        val phone = X25519.generatePrivateKey()
        val phoneNonce = Crypto.randomBytes(16)
        val tabletNonce = Crypto.randomBytes(16)
        val onTablet = Crypto.deriveSessionKey(
            Crypto.x25519.computeSharedSecret(tablet, X25519.publicFromPrivate(phone)), phoneNonce, tabletNonce)
        val onPhone = Crypto.deriveSessionKey(
            Crypto.x25519.computeSharedSecret(phone, X25519.publicFromPrivate(tablet)), phoneNonce, tabletNonce)
        assertArrayEquals(onTablet, onPhone)
        assertEquals(32, onTablet.size)
        // A derivation from other inputs, here the key itself as the secret with the nonces
        // swapped, must give different bytes.
        assertFalse(onTablet.contentEquals(Crypto.deriveSessionKey(onTablet, tabletNonce, phoneNonce)))
    }
}
