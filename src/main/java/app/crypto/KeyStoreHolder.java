/*
 * Opens the platform's Android Keystore once per instance and exposes it for key lookup.
 */
package app.crypto;

import java.security.KeyStore;

import app.logging.SdkLogger;

/**
 * Holds the loaded Android Keystore, or null where it cannot be opened.
 */
public final class KeyStoreHolder {

    public final KeyStore keyStore;

    public KeyStoreHolder() {
        KeyStore loaded;
        try {
            loaded = KeyStore.getInstance("AndroidKeyStore");
            // A null argument loads the keystore without a stream or password, which is how the
            // Android Keystore is opened.
            loaded.load(null);
        } catch (Exception e) {
            SdkLogger.error(e.getMessage() != null ? e.getMessage() : "Unknown error");
            loaded = null;
        }
        this.keyStore = loaded;
    }
}
