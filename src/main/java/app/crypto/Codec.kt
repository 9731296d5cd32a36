/*
 * Turns strings into a storable encrypted text and back, using a key from SecretKeyProvider.
 * encrypt lets the cipher choose the IV, then joins the Base64 IV and ciphertext around a colon.
 * decrypt splits that text, rebuilds the IV spec and reverses the steps with the same
 * transformation.
 */
package app.crypto

import android.content.Context
import android.util.Base64
import app.logging.SdkLogger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * Encrypts stored content with the Keystore's AES key. The stored form carries the IV the Keystore
 * chose next to the ciphertext, as "iv:ciphertext" in Base64. Both directions give null on failure.
 */
class Codec(context: Context) {

    private val keyProvider = SecretKeyProvider(KeyStoreHolder())

    fun encrypt(plain: String): String? {
        return try {
            val key = keyProvider.getKey() ?: return null
            val cipher = Cipher.getInstance(keyProvider.transformation)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val payload = EncryptedPayload()
            payload.ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            payload.iv = cipher.iv
            // NO_WRAP keeps each part on one line, and Base64 output never contains a colon, so
            // the separator cannot be confused with the data.
            Base64.encodeToString(payload.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(payload.ciphertext, Base64.NO_WRAP)
        } catch (e: Exception) {
            SdkLogger.error("Failed to encrypt: ${e.message}")
            null
        }
    }

    fun decrypt(stored: String): String? {
        return try {
            val parts = stored.split(":")
            // Text with no colon, or with two or more, e.g. "a:b:c", gives null before the key is
            // fetched.
            if (parts.size != 2) return null
            val payload = EncryptedPayload()
            payload.iv = Base64.decode(parts[0], Base64.NO_WRAP)
            payload.ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
            val key = keyProvider.getKey() ?: return null
            val cipher = Cipher.getInstance(keyProvider.transformation)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(payload.iv))
            String(cipher.doFinal(payload.ciphertext), Charsets.UTF_8)
        } catch (e: Exception) {
            SdkLogger.error("Failed to decrypt: ${e.message}")
            null
        }
    }
}
