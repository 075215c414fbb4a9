/*
 * Hashes PINs and encrypts backups, both with keys stretched from text by PBKDF2-HMAC-SHA256 over
 * a random 16-byte salt. A PIN hash is stored as Base64 of the salt followed by the 32-byte
 * derived value, and verify splits that back apart to re-derive and compare. Backups are sealed
 * with AES-GCM under a derived key, laid out as magic, salt, IV, then ciphertext with its tag, and
 * the magic is also fed in as associated data so changing it fails decryption.
 */
package zw.co.zimbiz.core.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private val random = SecureRandom()

    fun hash(pin: String): String {
        require(pin.length >= 6) { "Use at least 6 characters" }
        val salt = ByteArray(16).also(random::nextBytes)
        val hash = derive(pin.toCharArray(), salt)
        return Base64.encodeToString(salt + hash, Base64.NO_WRAP)
    }

    /**
     * Malformed Base64, or decoded input shorter than 16 bytes, throws inside runCatching and
     * yields false instead of an error.
     */
    fun verify(pin: String, encoded: String): Boolean = runCatching {
        val raw = Base64.decode(encoded, Base64.NO_WRAP)
        val salt = raw.copyOfRange(0, 16)
        val expected = raw.copyOfRange(16, raw.size)
        MessageDigest.isEqual(expected, derive(pin.toCharArray(), salt))
    }.getOrDefault(false)

    /**
     * Uses 210,000 iterations and 256-bit output; the finally block also wipes the caller's char
     * array, so each caller passes a fresh toCharArray copy.
     */
    private fun derive(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, 210_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            password.fill('\u0000')
        }
    }

    private const val MAGIC = "ZB01"
    private const val MAX_BACKUP_BYTES = 20_000_000

    fun encrypt(data: ByteArray, passphrase: String): ByteArray {
        // 48 bytes of header and tag: magic (4) + salt (16) + IV (12) + GCM tag (16)
        require(data.size <= MAX_BACKUP_BYTES - 48) {
            "Backup exceeds the 20 MB limit. Export your records and reduce attached photos before making a backup."
        }
        require(passphrase.length >= 12) { "Backup passphrase must have at least 12 characters" }
        val salt = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = SecretKeySpec(derive(passphrase.toCharArray(), salt), "AES")
        // No IV is supplied, so the cipher generates one, which is read back through cipher.iv;
        // decrypt expects it to be 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(MAGIC.toByteArray())
        return MAGIC.toByteArray() + salt + cipher.iv + cipher.doFinal(data)
    }

    fun decrypt(data: ByteArray, passphrase: String): ByteArray {
        // Layout is bytes 0–4 magic, 4–20 salt, 20–32 IV, then ciphertext plus tag; 48 bytes is an
        // empty payload, and a 1,000-byte backup arrives as 1,048 bytes.
        require(data.size in 48..MAX_BACKUP_BYTES && data.copyOfRange(0, 4).contentEquals(MAGIC.toByteArray())) {
            "Invalid backup format"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = SecretKeySpec(derive(passphrase.toCharArray(), data.copyOfRange(4, 20)), "AES")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(20, 32)))
        cipher.updateAAD(MAGIC.toByteArray())
        return try {
            cipher.doFinal(data.copyOfRange(32, data.size))
        } catch (e: AEADBadTagException) {
            throw IllegalArgumentException("Wrong backup passphrase or damaged backup file", e)
        }
    }
}
