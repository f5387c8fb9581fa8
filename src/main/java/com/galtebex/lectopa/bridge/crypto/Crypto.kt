package com.galtebex.lectopa.bridge.crypto

import com.galtebex.lectopa.bridge.storage.Prefs
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Session cryptography shared by the tablet and the phone: X25519 key agreement, an HKDF-SHA256
 * session key over both nonces, and AES-256-GCM frames whose nonce travels in front of them.
 */
object Crypto {
    /**
     * The standard GCM nonce length; decrypt reads the nonce back from the first 12 bytes of the
     * blob.
     */
    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /** X25519 agreement; the private key is 32 bytes, the peer's public value too. */
    object x25519 {
        // Tink rejects a key of the wrong length instead of computing a secret.
        fun computeSharedSecret(priv: ByteArray, peerPub: ByteArray): ByteArray =
            X25519.computeSharedSecret(priv, peerPub)
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /**
     * The tablet's long-term private key. The pair is made on first use and kept in Prefs, so the
     * public key in every pairing payload stays the same.
     */
    fun helperPrivate(): ByteArray {
        // Once stored, the key is reused, so the public key kept in Prefs always matches it.
        Prefs.x25519PrivBase64?.let { return unb64(it) }
        val priv = X25519.generatePrivateKey()
        // Both halves are stored together; the pairing payload reads the public key straight from
        // Prefs.
        Prefs.x25519PrivBase64 = b64(priv)
        Prefs.x25519PubBase64 = b64(X25519.publicFromPrivate(priv))
        return priv
    }

    /** HKDF-SHA256 of the shared secret, salted with the phone's nonce then the tablet's. */
    fun deriveSessionKey(secret: ByteArray, phoneNonce: ByteArray, helperNonce: ByteArray): ByteArray =
        Hkdf.computeHkdf("HMACSHA256", secret, phoneNonce + helperNonce, ByteArray(0), 32)

    /**
     * AES-256-GCM. The 12-byte nonce is 4 random bytes and the 8-byte counter, and it is put in
     * front of the ciphertext, so [decrypt] needs no counter.
     */
    fun encrypt(key: ByteArray, plain: ByteArray, counter: Long): ByteArray {
        // 4 random bytes plus the 8-byte big-endian counter make 12 bytes; counter 5 leaves 5 in
        // the last byte. Under one key, a nonce repeats only if both the random part and the
        // counter repeat.
        val nonce = ByteBuffer.allocate(NONCE_LEN).put(randomBytes(4)).putLong(counter).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // The result is the 12-byte nonce, the ciphertext and a 16-byte tag, so a 4-byte frame
        // becomes 32 bytes.
        return nonce + cipher.doFinal(plain)
    }

    /** Throws when the blob is too short or does not authenticate under [key]. */
    fun decrypt(key: ByteArray, blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, blob, 0, NONCE_LEN))
        // The tag covers everything after the nonce; one changed byte fails the whole frame.
        return cipher.doFinal(blob, NONCE_LEN, blob.size - NONCE_LEN)
    }
}
