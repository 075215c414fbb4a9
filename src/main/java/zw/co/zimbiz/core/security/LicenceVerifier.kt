/*
 * Checks a licence code of the form payload.signature, with both parts in Base64url, against an
 * X.509 RSA public key given in standard Base64. The SHA256withRSA signature covers the raw
 * payload bytes and is checked before those bytes are parsed as Licence JSON. Bad Base64 or JSON
 * also ends in an exception rather than a null result.
 */
package zw.co.zimbiz.core.security

import java.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.json.Json

/** Offline RSA signature check of a licence code against the given public key. */
object LicenceVerifier {
    fun verify(code: String, publicKey: String, business: String): Licence {
        require(publicKey.isNotBlank()) {
            "Pilot licence issuer is not configured for this build. Ask the app operator for a configured pilot build."
        }
        val parts = code.trim().split('.')
        require(parts.size == 2) { "Invalid licence code" }
        val payloadBytes = Base64.getUrlDecoder().decode(parts[0])
        val signature = Base64.getUrlDecoder().decode(parts[1])
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update(payloadBytes)
        }
        require(verifier.verify(signature)) { "Licence signature invalid" }

        val licence = Json.decodeFromString<Licence>(String(payloadBytes))
        // A valid signature alone is not enough: the business must match exactly, the plan must be
        // Starter or Business, and the expiry must still be in the future.
        require(
            licence.business == business &&
                licence.plan in listOf("Starter", "Business") &&
                licence.expires > System.currentTimeMillis(),
        ) { "Licence expired or issued to a different business" }
        return licence
    }
}
