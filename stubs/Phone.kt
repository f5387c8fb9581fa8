// Stand-in for the phone app, which is another program and not part of this project. Written from
// WsServer's side of protocol v2, on the JDK's WebSocket client and the project's Crypto and
// Protocol: hello, pair_request with the payload's token, handshake with its nonce, then
// encrypted scans, acks and heartbeats.
package com.galtebex.lectopa.bridge.stubs

import com.galtebex.lectopa.bridge.crypto.Crypto
import com.galtebex.lectopa.bridge.net.Pairing
import com.galtebex.lectopa.bridge.net.Protocol
import com.google.crypto.tink.subtle.X25519
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One phone. [host] is a setting (system property `lectopa.phone.host`, loopback by default),
 * never the address in the payload. [whileWaiting] runs while a reply is awaited, so a host whose
 * main thread must turn can keep it turning.
 */
class Phone(
    private val whileWaiting: () -> Unit = {},
    private val host: String = System.getProperty("lectopa.phone.host", "127.0.0.1"),
    private val port: Int = Pairing.PORT,
) {
    private val json = Protocol.getJSON()
    private val frames = LinkedBlockingQueue<String>()
    private val privateKey = X25519.generatePrivateKey()
    val publicKey: String = Crypto.b64(X25519.publicFromPrivate(privateKey))
    private lateinit var socket: WebSocket
    private var challenge: ByteArray? = null
    private var sessionKey: ByteArray? = null
    private var counter = 0L

    fun connect(): Phone {
        val partial = StringBuilder()
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://$host:$port/"), object : WebSocket.Listener {
                override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    partial.append(data)
                    if (last) { frames.put(partial.toString()); partial.setLength(0) }
                    ws.request(1)
                    return null
                }
            }).get(5, TimeUnit.SECONDS)
        return this
    }

    fun send(text: String) {
        socket.sendText(text, true).get(5, TimeUnit.SECONDS)
    }

    /** The next frame as it came, plaintext JSON or base64 ciphertext. */
    fun receive(): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            frames.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
            whileWaiting()
        }
        error("no frame from the tablet")
    }

    /** The next frame decrypted with the session key. */
    fun receiveDecrypted(): String = decrypted(receive())

    private fun decrypted(frame: String): String = String(Crypto.decrypt(sessionKey!!, Crypto.unb64(frame)), Charsets.UTF_8)

    fun sendEncrypted(plain: String) {
        send(Crypto.b64(Crypto.encrypt(sessionKey!!, plain.toByteArray(Charsets.UTF_8), counter++)))
    }

    /** Sends hello and returns the reply; a Hello reply's challenge is kept for the handshake. */
    fun hello(version: Int = Protocol.PROTOCOL_VERSION): String {
        send(json.encodeToString(Protocol.Hello.serializer(), Protocol.Hello(v = version, client = "phone-stub")))
        val reply = receive()
        if (Protocol.typeOf(reply) == null) {
            challenge = json.decodeFromString(Protocol.Hello.serializer(), reply).challenge?.let(Crypto::unb64)
        }
        return reply
    }

    fun pair(token: String, deviceName: String): String {
        send(json.encodeToString(Protocol.PairRequest.serializer(),
            Protocol.PairRequest(phone_pub = publicKey, token = token, device_name = deviceName)))
        return receive()
    }

    /**
     * Hands over this phone's nonce and derives the session key from the tablet's public key;
     * returns the decrypted config_push, or the plaintext reply when the tablet refused.
     */
    fun handshake(tabletPub: String, advertisedPub: String = publicKey): String {
        val nonce = Crypto.randomBytes(16)
        send(json.encodeToString(Protocol.HandshakeNonce.serializer(),
            Protocol.HandshakeNonce(nonce = Crypto.b64(nonce), phone_pub = advertisedPub)))
        val secret = Crypto.x25519.computeSharedSecret(privateKey, Crypto.unb64(tabletPub))
        sessionKey = Crypto.deriveSessionKey(secret, nonce, challenge!!)
        val reply = receive()
        return if (Protocol.typeOf(reply) != null) reply else decrypted(reply)
    }

    /** hello, pair_request and handshake with a payload that the pairing screen shows. */
    fun pairWith(payload: Pairing.Payload, deviceName: String): Phone {
        hello()
        pair(payload.token, deviceName)
        handshake(payload.pub)
        return this
    }

    fun scan(code: String, seq: Long, format: String = "EAN_13"): Protocol.ScanAck {
        sendEncrypted(json.encodeToString(Protocol.Scan.serializer(),
            Protocol.Scan(code = code, format = format, ts = System.currentTimeMillis(), seq = seq)))
        return json.decodeFromString(Protocol.ScanAck.serializer(), receiveDecrypted())
    }

    fun close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye")
    }
}
