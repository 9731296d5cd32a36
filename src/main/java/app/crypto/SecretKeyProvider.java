/*
 * Supplies the AES key used for encryption and decryption, keeping it inside the Android Keystore
 * under the keyAlias entry. getKey looks up that entry through the injected holder's KeyStore. It
 * falls back to generateKey when the store is missing, when the entry is absent, or when the entry
 * is not a secret-key entry. Both methods log any exception and return null, so callers must cope
 * with a null key.
 */
package app.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.logging.SdkLogger;

/**
 * Provides the AES key stored in the Android Keystore under a fixed alias.
 * If no key exists under the alias, a new one is generated in the Keystore.
 */
public final class SecretKeyProvider {

    public final KeyStoreHolder keyStoreHolder;
    /**
     * The generated key is authorized only for CBC with PKCS7 padding, so a cipher built with
     * another mode or padding cannot use it.
     */
    public final String transformation = "AES/CBC/PKCS7Padding";
    public final String keyAlias = "wm_aes_secret";

    public SecretKeyProvider(KeyStoreHolder keyStoreHolder) {
        this.keyStoreHolder = keyStoreHolder;
    }

    /**
     * Loads or generates AES key using alias.
     */
    public final SecretKey getKey() {
        try {

            // When the holder has no store, the lookup is skipped and a fresh key is generated
            // straight away.
            final KeyStore keyStore = keyStoreHolder.keyStore;
            if (keyStore != null) {
                // Try to load existing key
                final KeyStore.Entry entry = keyStore.getEntry(
                        keyAlias, null
                );

                final KeyStore.SecretKeyEntry secretKeyEntry;
                // Any other kind of entry under the alias, or no entry at all, leads to generation
                // below.
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
                } else {
                    secretKeyEntry = null;
                }

                final SecretKey key;
                if (secretKeyEntry != null) {
                    key = secretKeyEntry.getSecretKey();
                } else {
                    key = null;
                }

                if (key != null) {
                    return key;
                }
            }

            // Generate new key in Android Keystore
            return generateKey();
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
            return null;
        }
    }

    public final SecretKey generateKey() {
        try {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    "AES", "AndroidKeyStore"
            );

            // Because randomized encryption is required, the Keystore refuses a caller-supplied IV
            // when encrypting. The cipher picks the IV, and the caller must read it back and keep
            // it for decryption.
            final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(true)
                    .build();

            spec.getClass();

            keyGenerator.init(spec);
            // Generating also stores the key in the Keystore under keyAlias, which lets later
            // getKey calls find it instead of generating again.
            return keyGenerator.generateKey();
        } catch (Exception e) {
            SdkLogger.error(
                    e.getMessage() != null ? e.getMessage() : "Unknown error"
            );
            return null;
        }
    }
} // SecretKeyProvider
