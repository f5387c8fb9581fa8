package com.galtebex.lectopa.bridge.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.galtebex.lectopa.bridge.storage.Prefs
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jwt.SignedJWT
import java.security.MessageDigest
import java.util.Date

/**
 * Verifies the signed license JWT issued to the helper tablet.
 *
 * The token is checked against the RSA public key installed via
 * [installPublicKey]. The checks are:
 * - the RSA signature,
 * - the `device_type` claim (must be "helper_tablet"),
 * - the `fp` claim against the local [fingerprint]
 *   (SHA-256 of android_id and the build serial),
 * - the `exp` claim,
 * - a monotonic clock check against the last successful verify.
 *
 * A token copied to a different device fails because its `fp` won't match
 * the local fingerprint of that device.
 */
object LicenseVerifier {

    /** RSA public key used to verify license tokens; set via [installPublicKey]. */
    @Volatile
    var publicKey: RSAKey? = null

    /**
     * Throws if the JSON is not a valid RSA JWK; the previously installed key then stays in place.
     */
    fun installPublicKey(jwkJson: String) {
        publicKey = RSAKey.parse(jwkJson)
    }

    fun fingerprint(ctx: Context): String {
        // A missing android_id or serial becomes an empty string, so the hash still computes but
        // two such devices share the part that is empty.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val serial = try { Build.SERIAL ?: "" } catch (_: Throwable) { "" }
        val raw = "$androidId|$serial".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(raw)
        // Lowercase hex, two characters per byte, so always 64 characters; the fp claim must match
        // this exact form.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Max tolerated clock rollback (24h) relative to the last successful
     *  verify before the result is [Result.ClockRollback]. */
    private const val CLOCK_ROLLBACK_TOLERANCE_MS = 86_400_000L

    sealed class Result {
        object Valid : Result()
        data class Invalid(val reason: String) : Result()
        object Expired : Result()
        object FingerprintMismatch : Result()
        object Revoked : Result()
        /** Monotonic check failed — the wall clock is more than
         *  [CLOCK_ROLLBACK_TOLERANCE_MS] behind the last successful verify. */
        object ClockRollback : Result()
    }

    /**
     * Checks run in order and the first failure is returned, so a token with a bad signature never
     * reports Expired or FingerprintMismatch.
     */
    fun verify(token: String, expectedFingerprint: String, now: Long = System.currentTimeMillis()): Result {
        val key = publicKey ?: return Result.Invalid("public key not installed")
        val jwt = try { SignedJWT.parse(token) } catch (e: Exception) {
            return Result.Invalid("malformed JWT: ${e.message}")
        }
        val ok = jwt.verify(RSASSAVerifier(key))
        if (!ok) return Result.Invalid("bad signature")
        val claims = jwt.jwtClaimsSet
        val type = claims.getStringClaim("device_type")
        if (type != "helper_tablet")
            return Result.Invalid("wrong device_type: $type")
        val tokenFp = claims.getStringClaim("fp")
        // A token without an fp claim yields null here, which never equals a fingerprint string,
        // so it reports FingerprintMismatch.
        if (tokenFp != expectedFingerprint) return Result.FingerprintMismatch
        val exp: Date? = claims.expirationTime
        // A token without exp never expires.
        if (exp != null && now > exp.time) return Result.Expired

        // Monotonic check: if the device clock is more than
        // [CLOCK_ROLLBACK_TOLERANCE_MS] behind the last successful verify,
        // treat it as a rollback attempt to bypass `exp`.
        val lastVerifyTs = Prefs.licenseLastVerifyTs
        // Zero means no verify has succeeded yet, so the first run skips the rollback check.
        if (lastVerifyTs > 0 &&
            now < lastVerifyTs - CLOCK_ROLLBACK_TOLERANCE_MS
        ) return Result.ClockRollback

        // Only a fully valid result moves the stored timestamp; a clock rolled back by under 24h
        // may store an earlier value.
        Prefs.licenseLastVerifyTs = now
        return Result.Valid
    }

    fun verifyCurrent(ctx: Context): Result {
        val token = Prefs.licenseToken ?: return Result.Invalid("no license token stored")
        // now defaults to the wall clock, so the rollback check compares stored time with the
        // current system time.
        return verify(token, fingerprint(ctx))
    }
}
