/*
 * Pairs ciphertext bytes with their initialization vector as two mutable public fields.
 */
package app.crypto;

public final class EncryptedPayload {

    public byte[] ciphertext;

    public byte[] iv;

}
