package com.galtebex.lectopa.bridge.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.galtebex.lectopa.bridge.crypto.Crypto
import com.galtebex.lectopa.bridge.storage.Prefs
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.serialization.Serializable

/**
 * The pairing payload that the QR code carries, and its one-time token. Only the token of the
 * latest payload is valid, until it is consumed or 300 s have passed.
 */
object Pairing {
    /**
     * The default port written into each payload next to the ip.
     */
    const val PORT = 28734
    /**
     * 300,000 ms is 5 minutes, counted from generation and stored as an absolute time in exp.
     */
    const val TOKEN_TTL_MS = 300_000L

    /**
     * Property names are the JSON keys in the QR text, so renaming one changes the payload format.
     */
    @Serializable
    data class Payload(
        val v: Int = Protocol.PROTOCOL_VERSION,
        val ip: String,
        val port: Int = PORT,
        val pub: String,
        val token: String,
        val exp: Long,
    )

    /**
     * Holds only the latest payload; replacing or clearing it ends the previous token.
     */
    @Volatile private var current: Payload? = null

    /** First IPv4 address, not loopback, of an interface that is up; null when there is none. */
    fun primaryLocalIp(ctx: Context): String? =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress

    /** A new payload with a fresh token; the token of any earlier payload stops being valid. */
    fun generatePayload(ip: String): Payload {
        // Called only for its side effect: it makes sure the key pair exists, so the public key
        // read from Prefs below is set.
        Crypto.helperPrivate()
        val payload = Payload(
            ip = ip,
            pub = Prefs.x25519PubBase64!!,
            token = Crypto.b64(Crypto.randomBytes(16)),
            exp = System.currentTimeMillis() + TOKEN_TTL_MS,
        )
        current = payload
        return payload
    }

    fun serializePayload(payload: Payload): String =
        Protocol.getJSON().encodeToString(Payload.serializer(), payload)

    fun renderQr(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Module (i % size, i / size) fills the pixels row by row, the order createBitmap expects;
        // size 512 gives 262,144 pixels.
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    fun isTokenValid(token: String, now: Long = System.currentTimeMillis()): Boolean {
        val payload = current ?: return false
        // Expiry is exclusive: at now == exp the token is already refused.
        return payload.token == token && now < payload.exp
    }

    fun consumeToken() {
        // After this no token is valid until a new payload is generated.
        current = null
    }
}
