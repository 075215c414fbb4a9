/*
 * Signs licence payloads with a fresh RSA key pair and checks what the verifier accepts. It
 * accepts a code only when the signature matches the public key and the payload has the right
 * business name, a future expiry and a known plan. The code helper builds the same dot-joined,
 * unpadded base64url form the verifier reads, so each case differs from a valid code in one point.
 */
package zw.co.zimbiz.core.security

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LicenceVerifierTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
    private val issuer = keys.generateKeyPair()
    /**
     * The public key is passed as standard base64 of its encoded form, while the code itself uses
     * the URL-safe alphabet.
     */
    private val publicKey = Base64.getEncoder().encodeToString(issuer.public.encoded)

    private fun code(payload: String, signer: java.security.PrivateKey = issuer.private): String {
        val bytes = payload.toByteArray()
        // The raw payload bytes are signed, and the same bytes are encoded into the first half of
        // the code.
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signer); update(bytes) }.sign()
        val url = Base64.getUrlEncoder().withoutPadding()
        return url.encodeToString(bytes) + "." + url.encodeToString(signature)
    }

    /**
     * One day ahead, so the valid payloads stay unexpired while the test runs.
     */
    private val future = System.currentTimeMillis() + 86_400_000L

    @Test
    fun refusesCodeSignedByAnotherKey() {
        // A second key pair from the same generator signs the payload, so it fails against the
        // issuer's public key.
        val other = keys.generateKeyPair().private
        val error = assertThrows(IllegalArgumentException::class.java) {
            LicenceVerifier.verify(code("""{"business":"Shop","plan":"Business","expires":$future}""", other), publicKey, "Shop")
        }
        assertEquals("Licence signature invalid", error.message)
    }

    @Test
    fun refusesOtherBusinessExpiredAndUnknownPlan() {
        // Wrong business, an expiry of 1 ms after the epoch and an unknown plan all produce the
        // same message.
        listOf(
            """{"business":"Other","plan":"Business","expires":$future}""",
            """{"business":"Shop","plan":"Business","expires":1}""",
            """{"business":"Shop","plan":"Gold","expires":$future}""",
        ).forEach { payload ->
            val error = assertThrows(IllegalArgumentException::class.java) { LicenceVerifier.verify(code(payload), publicKey, "Shop") }
            assertEquals("Licence expired or issued to a different business", error.message)
        }
        assertEquals("Business", LicenceVerifier.verify(code("""{"business":"Shop","plan":"Business","expires":$future}"""), publicKey, "Shop").plan)
    }

    @Test
    fun refusesMalformedCode() {
        // A code with no dot cannot be split into payload and signature, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { LicenceVerifier.verify("no-dot", publicKey, "Shop") }
    }
}
