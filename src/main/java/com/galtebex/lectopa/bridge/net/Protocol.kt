package com.galtebex.lectopa.bridge.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Wire protocol v2.
 *
 * Message shapes:
 *   Hello         → {v, client?, server?, challenge?}
 *   HandshakeNonce→ {type:"handshake", nonce, phone_pub?}
 *   PairRequest   → {type:"pair_request", phone_pub, token, device_name?}
 *   PairOk        → {type:"pair_ok", helper_name}
 *   Heartbeat     → {type:"heartbeat", ts}
 *   VersionMismatch→{type:"version_mismatch", min_required, current}
 *   Scan          → {type:"scan", code, format?, ts, seq}
 *   ScanAck       → {type:"scan_ack", seq, injected, latency_ms}
 *   ErrorMsg      → {type:"error", code, message}
 *   ConfigPush    → {type:"config_push", append_enter, append_tab, prefix, suffix, scan_rate_limit}
 */
object Protocol {

    /**
     * This is the default value of Hello.v, so changing it changes what every Hello built without
     * an explicit v reports.
     */
    const val PROTOCOL_VERSION = 2

    private val JSON = Json { protocolJson(this) }

    /** Unknown keys are ignored, and defaults are encoded so that every message carries its type. */
    private fun protocolJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
    }

    // ── Error codes ────────────────────────────────────────────────────────
    object ErrorCode {
        const val UNAUTHORIZED    = "UNAUTHORIZED"
        const val INVALID_LICENSE = "INVALID_LICENSE"
        const val RATE_LIMIT      = "RATE_LIMIT"
        const val INTERNAL        = "INTERNAL"
    }

    // ── Data classes ──────────────────────────────────────────────────────

    @Serializable
    data class Hello(
        val v: Int = PROTOCOL_VERSION,
        val client: String? = null,
        val server: String? = null,
        val challenge: String? = null,
    )

    @Serializable
    data class HandshakeNonce(
        val type: String = "handshake",
        val nonce: String,
        val phone_pub: String? = null,
    )

    @Serializable
    data class PairRequest(
        val type: String = "pair_request",
        val phone_pub: String,
        val token: String,
        val device_name: String? = null,
    )

    @Serializable
    data class Scan(
        val type: String = "scan",
        val code: String,
        val format: String? = null,
        val ts: Long = 0L,
        val seq: Long = 0L,
    )

    @Serializable
    data class Heartbeat(
        val type: String = "heartbeat",
        val ts: Long = System.currentTimeMillis(),
    )

    @Serializable
    data class PairOk(
        val type: String = "pair_ok",
        val helper_name: String,
    )

    @Serializable
    data class ScanAck(
        val type: String = "scan_ack",
        val seq: Long,
        val injected: Boolean,
        val latency_ms: Long = 0L,
    )

    @Serializable
    data class ErrorMsg(
        val type: String = "error",
        val code: String,
        val message: String,
    )

    @Serializable
    data class VersionMismatch(
        val type: String = "version_mismatch",
        val min_required: Int,
        val current: Int,
    )

    /**
     * Output settings pushed by the desktop: line endings, prefix/suffix
     * and a scan rate limit (0 = no limit).
     */
    @Serializable
    data class ConfigPush(
        val type: String = "config_push",
        val append_enter: Boolean = true,
        val append_tab: Boolean = false,
        val prefix: String = "",
        val suffix: String = "",
        val scan_rate_limit: Int = 0,
    )

    // ── Parser helper ──────────────────────────────────────────────────────

    /**
     * Extract the "type" discriminator from an incoming frame.
     * Returns null if the frame is not a JSON object with a "type" key,
     * or cannot be parsed.
     */
    fun typeOf(raw: String): String? = try {
        (JSON.parseToJsonElement(raw) as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull
    } catch (_: Exception) {
        // Any parse failure, and also a "type" that is an object or array (jsonPrimitive throws on
        // those), collapses to null, so callers can treat every non-string discriminator the same
        // way.
        null
    }

    /** Extract an integer field from an arbitrary element by key. */
    fun extractInt(obj: JsonElement, key: String): Int? =
        (obj as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull

    /**
     * Gives null when the value is not an integer or does not fit in a Long, but a nested object
     * or array under the key makes jsonPrimitive throw, because nothing here catches it.
     */
    fun extractLong(obj: JsonElement, key: String): Long? =
        (obj as? JsonObject)?.get(key)?.jsonPrimitive?.longOrNull

    /**
     * A number or boolean comes back as its text, for example 5 becomes "5", while a JSON null
     * gives null. An object or array under the key throws, as in extractLong.
     */
    fun extractString(obj: JsonElement, key: String): String? =
        (obj as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull

    /**
     * This returns the shared instance, so encoding and decoding elsewhere follow the same
     * settings as typeOf.
     */
    fun getJSON(): Json = JSON
}
