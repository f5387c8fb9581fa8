/*
 * Walks LicenseVerifier through its refusal reasons in turn: no public key, input that is not a
 * JWT, a token signed by a key other than the installed one, and no stored token. publicKey is set
 * back to null at the end, so later tests start without a key.
 */
package com.galtebex.lectopa.bridge.license

import com.galtebex.lectopa.bridge.storage.Prefs
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseVerifierTest {
    /**
     * The cast makes the test fail with ClassCastException whenever a result is not Invalid.
     */
    private fun reason(result: LicenseVerifier.Result) = (result as LicenseVerifier.Result.Invalid).reason

    @Test fun tokensAreRefusedWithoutTheInstalledKeysSignature() {
        val ctx = RuntimeEnvironment.getApplication()
        LicenseVerifier.publicKey = null
        assertEquals("public key not installed", reason(LicenseVerifier.verify("a.b.c", "fp")))

        val installed = RSAKeyGenerator(2048).generate()
        val other = RSAKeyGenerator(2048).generate()
        LicenseVerifier.installPublicKey(installed.toPublicJWK().toJSONString())
        assertTrue(reason(LicenseVerifier.verify("not a token", "fp")).startsWith("malformed JWT"))

        // The claims carry this device's fingerprint and the helper_tablet type, but the token is
        // signed with other rather than installed, so the expected reason is the signature.
        val claims = JWTClaimsSet.Builder().claim("device_type", "helper_tablet")
            .claim("fp", LicenseVerifier.fingerprint(ctx)).build()
        val forged = SignedJWT(JWSHeader(JWSAlgorithm.RS256), claims).apply { sign(RSASSASigner(other)) }
        assertEquals("bad signature", reason(LicenseVerifier.verify(forged.serialize(), LicenseVerifier.fingerprint(ctx))))

        Prefs.licenseToken = null
        assertEquals("no license token stored", reason(LicenseVerifier.verifyCurrent(ctx)))
        LicenseVerifier.publicKey = null
    }
}
