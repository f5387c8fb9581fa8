/*
 * Runs a WebSocket server that serves one phone at a time and takes each connection through a
 * fixed sequence of messages. The sequence starts with a plaintext hello that must carry the
 * protocol version. Next comes either pairing with a one-time token or a direct handshake from a
 * phone that is already paired. After that the connection carries encrypted scan and heartbeat
 * frames. Each Session keeps its own nonces, derived key and counters, and its string state
 * decides which handler gets the next text frame. Scans go to the onScan callback and get an
 * encrypted ack, and connection changes go to onClientStateChanged.
 */
package com.galtebex.lectopa.bridge.net

import android.util.Log
import com.galtebex.lectopa.bridge.crypto.Crypto
import com.galtebex.lectopa.bridge.storage.Prefs
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

class WsServer(
    port: Int = Pairing.PORT,
    private val helperName: String,
    private val onScan: (code: String, format: String?, seq: Long) -> Boolean,
    private val onClientStateChanged: (connected: Boolean, peer: String?) -> Unit,
) : NanoWSD(port) {

    /**
     * Holds the latest opened session. A new connection closes the previous one, and onClose
     * clears this only when the closing session is still the stored one, so a kicked session
     * cannot null out its replacement.
     */
    @Volatile private var activeSession: Session? = null

    override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): WebSocket {
        val s = Session(handshake)
        // One phone at a time: kick prior session.
        activeSession?.let {
            // Errors from closing the old socket are swallowed, so a dead prior connection cannot
            // block the new one.
            runCatching { it.close(WebSocketFrame.CloseCode.GoingAway, "new session", false) }
        }
        activeSession = s
        return s
    }

    private inner class Session(handshake: NanoHTTPD.IHTTPSession) : WebSocket(handshake) {
        // Protocol-v2 state.
        @Volatile private var state = "wait_hello"
        /**
         * Random 16 bytes sent as the hello challenge. Both nonces feed deriveSessionKey, so the
         * handshake depends on handleHello having run first on this same socket.
         */
        private var helperNonce: ByteArray? = null
        private var phoneNonce: ByteArray? = null
        /**
         * Set during pairing so that the handshake that follows can reuse it. Otherwise it is
         * computed from the stored phone key.
         */
        private var sharedSecret: ByteArray? = null
        /**
         * Once this is non-null, every outgoing message, errors included, is sent encrypted.
         */
        private var sessionKey: ByteArray? = null
        private var peerName: String? = null
        /**
         * Highest scan seq acknowledged in this session. It starts at 0, so the first scan needs a
         * seq of at least 1.
         */
        private val seqCounterIn = AtomicLong(0)
        /**
         * Counter passed to encrypt. It starts at 0 and goes up on each encrypted send, so no two
         * outgoing frames in a session share a value.
         */
        private val nonceCounterOut = AtomicLong(0)

        override fun onOpen() {
            Log.i(TAG, "client opened ${handshakeRequest.remoteIpAddress}")
        }

        override fun onClose(
            code: WebSocketFrame.CloseCode?,
            reason: String?,
            initiatedByRemote: Boolean
        ) {
            Log.i(TAG, "client closed: $code $reason byRemote=$initiatedByRemote")
            if (activeSession === this) activeSession = null
            // Reported even when a newer session has already replaced this one.
            onClientStateChanged(false, null)
        }

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onMessage(frame: WebSocketFrame) {
            try {
                // A null payload is dropped without any reply.
                val raw = frame.textPayload ?: return
                dispatch(raw)
            } catch (t: Throwable) {
                Log.e(TAG, "onMessage error", t)
                // Any exception from a handler, such as bad base64 in a nonce or key, goes back to
                // the phone as INTERNAL with the exception message. The state stays as it was.
                runCatching { sendError(Protocol.ErrorCode.INTERNAL, t.message ?: "internal") }
            }
        }

        override fun onException(exception: IOException?) {
            Log.w(TAG, "ws io exception", exception)
        }

        // ---- protocol --------------------------------------------------

        private fun dispatch(raw: String) {
            // Phase ordering:
            //   wait_hello          → expect plaintext "hello" with v=2
            //   wait_pair_or_handshake → expect plaintext "pair_request" or "handshake"
            //   wait_phone_nonce    → expect plaintext "handshake" with the phone nonce
            //   ready               → expect encrypted scan/heartbeat frames
            when (state) {
                "wait_hello" -> handleHello(raw)
                "wait_pair_or_handshake" -> handlePairOrHandshake(raw)
                "wait_phone_nonce" -> handlePhoneNonce(raw)
                "ready" -> handleEncryptedJson(raw)
                else -> Log.w(TAG, "msg in unknown state=$state")
            }
        }

        /**
         * A body that fails to parse counts as version 0, so a malformed or wrong-version hello
         * gets a VersionMismatch and the session stays in wait_hello. For example, a hello with
         * v=1 gets current=1 and min_required set to the supported version.
         */
        private fun handleHello(raw: String) {
            val hello = try {
                Protocol.getJSON().decodeFromString(Protocol.Hello.serializer(), raw)
            } catch (e: Exception) {
                null
            }

            if (hello == null || hello.v != Protocol.PROTOCOL_VERSION) {
                val mismatch = Protocol.VersionMismatch(
                    min_required = Protocol.PROTOCOL_VERSION,
                    current = hello?.v ?: 0,
                )
                sendPlain(Protocol.getJSON().encodeToString(Protocol.VersionMismatch.serializer(), mismatch))
                return
            }

            // Generate our half of the nonce, reply.
            val n = Crypto.randomBytes(16)
            // The raw bytes are kept for key derivation, and the phone receives them
            // base64-encoded as challenge.
            helperNonce = n
            val reply = Protocol.Hello(
                v = Protocol.PROTOCOL_VERSION,
                server = SERVER_VERSION_STRING,
                challenge = Crypto.b64(n),
            )
            sendPlain(Protocol.getJSON().encodeToString(Protocol.Hello.serializer(), reply))
            // The state advances only on this path, so a version error leaves it unchanged.
            state = "wait_pair_or_handshake"
        }

        private fun handlePairOrHandshake(raw: String) {
            // Only the type field is read here. The chosen handler parses the full body.
            val t = Protocol.typeOf(raw)
            when (t) {
                "pair_request" -> handlePairRequest(raw)
                "handshake" -> handleHandshake(raw) // already paired: go straight to the handshake
                null -> sendError(Protocol.ErrorCode.UNAUTHORIZED, "missing type")
                else -> sendError(Protocol.ErrorCode.UNAUTHORIZED, "unexpected type=$t")
            }
        }

        private fun handlePairRequest(raw: String) {
            val req = try {
                Protocol.getJSON().decodeFromString(Protocol.PairRequest.serializer(), raw)
            } catch (e: Exception) {
                null
            }
            if (req == null) {
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "malformed pair_request")
                return
            }
            // The token is checked before the phone key is touched. A malformed body or a bad
            // token leaves the state unchanged, so the phone may retry on this socket.
            if (!Pairing.isTokenValid(req.token)) {
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "invalid or expired pair token")
                return
            }
            // Derive the shared secret before anything is stored, so a phone key that doesn't
            // decode leaves no pairing behind and the token usable. The secret is reused by the
            // handshake that follows on this socket, instead of being recomputed from Prefs.
            val phonePub = Crypto.unb64(req.phone_pub)
            sharedSecret = Crypto.x25519.computeSharedSecret(Crypto.helperPrivate(), phonePub)
            // Remember public key.
            Prefs.pairedPhonePub = req.phone_pub
            // A missing device name is stored as "Phone". peerName below keeps the null, so the
            // connected callback may report null.
            Prefs.pairedPhoneName = req.device_name ?: "Phone"
            Pairing.consumeToken()
            peerName = req.device_name
            val ok = Protocol.PairOk(helper_name = helperName)
            sendPlain(Protocol.getJSON().encodeToString(Protocol.PairOk.serializer(), ok))
            // After pairing, the phone's handshake follows on this socket.
            state = "wait_phone_nonce"
            // Connected is already reported here, before the handshake. handleHandshake reports it
            // again once the session is ready.
            onClientStateChanged(true, peerName)
        }

        private fun handleHandshake(raw: String) {
            // The handshake arrives as plaintext JSON.
            val hs = try {
                Protocol.getJSON().decodeFromString(Protocol.HandshakeNonce.serializer(), raw)
            } catch (e: Exception) {
                null
            }
            if (hs == null) {
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "malformed handshake")
                return
            }
            // The nonce is decoded before the pairing check, so a bad nonce throws to onMessage
            // even when no phone is paired.
            phoneNonce = Crypto.unb64(hs.nonce)
            val pubB64 = Prefs.pairedPhonePub
            if (pubB64 == null) {
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "not paired")
                return
            }
            // Match the public key the phone advertises against the paired one.
            if (hs.phone_pub != null && hs.phone_pub != pubB64) {
                // When phone_pub is null, this comparison is skipped and the stored key is used.
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "unknown phone")
                return
            }
            val pub = Crypto.unb64(pubB64)
            // If we didn't go through pairing this session, compute the shared secret now from stored key.
            val secret = sharedSecret ?: Crypto.x25519.computeSharedSecret(Crypto.helperPrivate(), pub)
            sharedSecret = secret
            // helperNonce is set by handleHello, and dispatch only reaches this handler after that
            // state has passed.
            val pn = phoneNonce!!
            val hn = helperNonce!!
            // The key combines the long-term shared secret with both nonces from this connection,
            // so a fresh helper nonce changes the inputs on every connection.
            sessionKey = Crypto.deriveSessionKey(secret, pn, hn)
            peerName = Prefs.pairedPhoneName

            // Push the live config once and mark ready.
            val cfg = Protocol.ConfigPush(append_enter = Prefs.appendEnter, append_tab = Prefs.appendTab)
            // This is the first encrypted frame and uses outgoing counter 0. sessionKey must be
            // set above, or sendEncrypted drops it.
            sendEncrypted(Protocol.getJSON().encodeToString(Protocol.ConfigPush.serializer(), cfg))
            state = "ready"
            Log.i(TAG, "session ready peer=$peerName")
            onClientStateChanged(true, peerName)
        }

        /**
         * Reached only right after pairing, where sharedSecret is already set, so it is not
         * recomputed.
         */
        private fun handlePhoneNonce(raw: String) {
            // Same plaintext handshake as without pairing.
            handleHandshake(raw)
        }

        private fun handleEncryptedJson(raw: String) {
            val k = sessionKey ?: run { sendError(Protocol.ErrorCode.UNAUTHORIZED, "no session"); return }
            // Each incoming frame is base64 text of an encrypted blob. A decode or decrypt failure
            // gets an encrypted UNAUTHORIZED reply, and the session stays ready.
            val plain = runCatching { Crypto.decrypt(k, Crypto.unb64(raw)) }.getOrElse {
                sendError(Protocol.ErrorCode.UNAUTHORIZED, "decrypt failed")
                return
            }
            val text = String(plain, Charsets.UTF_8)
            // Unknown types are only logged with their plaintext and get no reply.
            when (Protocol.typeOf(text)) {
                "scan" -> handleScan(text)
                "heartbeat" -> handleHeartbeat()
                else -> Log.d(TAG, "unknown msg type: $text")
            }
        }

        private fun handleScan(plaintext: String) {
            val scan = try {
                Protocol.getJSON().decodeFromString(Protocol.Scan.serializer(), plaintext)
            } catch (e: Exception) {
                sendError(Protocol.ErrorCode.INTERNAL, "malformed scan"); return
            }
            // A seq at or below the last one handled in this session is a resent frame.
            if (scan.seq <= seqCounterIn.get()) { sendError(Protocol.ErrorCode.UNAUTHORIZED, "stale seq"); return }

            // Latency covers only the onScan callback, not decryption or sending. For example,
            // t0=1000 and a callback returning at 1012 give latency_ms=12.
            val t0 = System.currentTimeMillis()
            val injected = try {
                onScan(scan.code, scan.format, scan.seq)
            } catch (t: Throwable) {
                Log.e(TAG, "onScan threw", t)
                // A throwing callback is acked as not injected instead of reaching onMessage's
                // INTERNAL error.
                false
            }
            val latency = System.currentTimeMillis() - t0
            val ack = Protocol.ScanAck(seq = scan.seq, injected = injected, latency_ms = latency)
            sendEncrypted(Protocol.getJSON().encodeToString(Protocol.ScanAck.serializer(), ack))
            // The counter rises after the ack even when injection failed, so a resend of the same
            // seq is rejected as stale.
            seqCounterIn.set(scan.seq)
        }

        private fun handleHeartbeat() {
            // Each heartbeat is answered with the helper's current time.
            val hb = Protocol.Heartbeat(ts = System.currentTimeMillis())
            sendEncrypted(Protocol.getJSON().encodeToString(Protocol.Heartbeat.serializer(), hb))
        }

        // ---- send helpers ----------------------------------------------

        private fun sendPlain(text: String) {
            // Send failures are only logged. Callers change state whether or not the send
            // succeeded.
            try { super.send(text) } catch (t: Throwable) { Log.w(TAG, "send failed", t) }
        }

        private fun sendEncrypted(plain: String) {
            // Without a key, the message is dropped silently.
            val k = sessionKey ?: return
            val n = nonceCounterOut.getAndIncrement()
            val blob = Crypto.encrypt(k, plain.toByteArray(Charsets.UTF_8), n)
            try { super.send(Crypto.b64(blob)) } catch (t: Throwable) { Log.w(TAG, "sendEncrypted failed", t) }
        }

        private fun sendError(code: String, message: String) {
            Log.w(TAG, "sendError state=$state code=$code msg=$message")
            val err = Protocol.ErrorMsg(code = code, message = message)
            val json = Protocol.getJSON().encodeToString(Protocol.ErrorMsg.serializer(), err)
            // Errors go out as plaintext JSON until the handshake sets a key. After that they take
            // the same encrypted path as other traffic.
            if (sessionKey != null) sendEncrypted(json) else sendPlain(json)
        }
    }

    companion object {
        private const val TAG = "LectopaWs"
        /**
         * Sent as the server field in the hello reply.
         */
        const val SERVER_VERSION_STRING = "helper-tablet-1.0.0"
    }
}
