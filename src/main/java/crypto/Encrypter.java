/*
 * Converts short strings to Base64 text and back using AES in CBC mode, under a 128-bit key that
 * each instance derives once with PBKDF2 from the passphrase and a fixed salt. encrypt prefixes
 * each cipher text with a fresh random IV, and decrypt splits it off again.
 */
package crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored passwords with AES under a key derived (PBKDF2) from the given passphrase. The
 * output is Base64 text of a random IV followed by the cipher text, so it fits in preferences and
 * backup XML; decrypt with an Encrypter made from the same passphrase.
 */
public class Encrypter {

    private static final byte[] SALT = "valrebex.encrypter".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 1000;
    private static final int IV_LENGTH = 16;

    /**
     * Derived once in the constructor and reused, so one instance serves any number of encrypt and
     * decrypt calls.
     */
    private final SecretKeySpec key;

    public Encrypter(String passphrase) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = factory.generateSecret(
                    new PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, 128)).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            // An algorithm missing from the platform surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns Base64 text of IV + cipher text, or null for a null input.
     */
    public String encrypt(String plain) {
        if (plain == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call, so the same text encrypts to different output every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: "hello" is 5 bytes, padded to one 16-byte block; with the IV that makes 32
            // bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the plain text, or null when the input is null or cannot be decrypted with this
     * key (e.g. it was encrypted under another passphrase).
     */
    public String decrypt(String encoded) {
        if (encoded == null) return null;
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            // Input no longer than an IV has no cipher block to decrypt.
            if (in.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("Encrypter", "decrypt failed", e);
            return null;
        }
    }
}
