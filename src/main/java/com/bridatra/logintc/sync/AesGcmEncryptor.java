/*
 * Encrypts and decrypts strings with AES-GCM using a 256-bit key kept in a file. getInstance loads
 * that key, or creates it on first use, and hands it to the private constructor, which checks its
 * length and builds the SecretKey that encrypt and decrypt share. Each encrypted value is Base64
 * of a random IV followed by the ciphertext and tag, and decrypt splits them apart again.
 */
package com.bridatra.logintc.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmEncryptor {

    /**
     * A 12-byte IV is the size GCM handles directly; decrypt relies on this same length to find
     * where the ciphertext starts.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;
    private static final int KEY_LENGTH = 32;
    /**
     * A relative path, resolved against the process working directory, so a run from another
     * directory finds or creates a different key.
     */
    private static final String KEY_FILE_NAME = "key.bin";
    private static final String ALGORITHM = "AES/GCM/NoPadding";

    private final SecretKey secretKey;

    /**
     * Accepts exactly 32 bytes; any other length fails here instead of at cipher init.
     */
    private AesGcmEncryptor(byte[] keyBytes) {
        if (keyBytes == null) {
            throw new IllegalArgumentException("Key bytes cannot be null");
        }

        if (keyBytes.length != KEY_LENGTH) {
            throw new IllegalArgumentException(
                String.format("Key length must be %d bytes but was %d bytes",
                    KEY_LENGTH, keyBytes.length));
        }

        // Pre-construct SecretKey once in constructor
        this.secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }

    public String encrypt(String plaintext) throws GeneralSecurityException {
        if (plaintext == null) {
            throw new IllegalArgumentException("Plaintext cannot be null");
        }

        // 1. Generate random IV
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh IV per call is required: reusing an IV with the same key in GCM breaks both
        // confidentiality and authentication.
        new SecureRandom().nextBytes(iv);

        // 2. Initialize cipher
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);

        // 3. Encrypt
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

        // 4. Prepend IV to ciphertext
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);

        // Example: a 5-byte plaintext gives 12 + 5 + 16 tag bytes = 33 bytes, which encode to 44
        // Base64 characters.
        return Base64.getEncoder().encodeToString(combined);
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        if (encrypted == null || encrypted.trim().isEmpty()) {
            throw new IllegalArgumentException("Encrypted value cannot be null or empty");
        }

        byte[] combined;

        try {
            combined = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Base64 encoding: " + e.getMessage());
        }

        // Requires at least one byte past the IV; a remainder shorter than the 16-byte tag passes
        // this check but fails tag verification in doFinal.
        if (combined.length <= GCM_IV_LENGTH) {
            throw new IllegalArgumentException(
                String.format("Encrypted value too short. Expected at least %d bytes, got %d bytes",
                    GCM_IV_LENGTH + 1, combined.length));
        }

        // 1. Extract IV from start
        byte[] iv = new byte[GCM_IV_LENGTH];
        System.arraycopy(combined, 0, iv, 0, iv.length);

        // 2. Extract ciphertext
        byte[] cipherText = new byte[combined.length - GCM_IV_LENGTH];
        System.arraycopy(combined, GCM_IV_LENGTH, cipherText, 0, cipherText.length);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

        // doFinal checks the GCM tag and throws AEADBadTagException if the key differs or any byte
        // was altered, so no unverified plaintext is returned.
        byte[] plaintext = cipher.doFinal(cipherText);

        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * Loads the key from key.bin or, when the file is absent, generates and writes a new one;
     * deleting or replacing the file makes every earlier value undecryptable.
     */
    public static AesGcmEncryptor getInstance() throws IOException {
        File keyFile = new File(KEY_FILE_NAME);
        byte[] keyBytes;

        if (!keyFile.exists()) {
            // Generate new key
            keyBytes = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(keyBytes);

            try (FileOutputStream fos = new FileOutputStream(keyFile)) {
                fos.write(keyBytes);
            }

            // Restrict file permissions to owner read/write only
            keyFile.setReadable(false, false);
            // Each permission is first cleared for everyone and then granted to the owner, leaving
            // read and write for the owner only.
            keyFile.setReadable(true, true);
            keyFile.setWritable(false, false);
            keyFile.setWritable(true, true);
            keyFile.setExecutable(false, false);

            System.err.println("INFO: Generated new encryption key: " + KEY_FILE_NAME);
            System.err.println("IMPORTANT: Keep this file secure and backed up. It is required to decrypt configuration values.");
        } else {
            // Load existing key
            keyBytes = Files.readAllBytes(keyFile.toPath());

            // A wrong-length file is rejected rather than regenerated, so values encrypted under
            // the old key are not silently orphaned.
            if (keyBytes.length != KEY_LENGTH) {
                throw new IOException(
                    String.format("Invalid key file '%s'. Expected %d bytes, found %d bytes. " +
                        "The key file may be corrupted.",
                        KEY_FILE_NAME, KEY_LENGTH, keyBytes.length));
            }
        }

        return new AesGcmEncryptor(keyBytes);
    }

}
