/*
 * Stores the credentials JSON encrypted with a 256-bit AES key under AES-GCM. The key sits
 * Base64-encoded in its own private preferences file. The value is kept in a second file as Base64
 * of a 12-byte random IV followed by the ciphertext and tag. getKey makes the key on first use,
 * and both the read and the write path go through it.
 */
package es.prilevel.tv.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the page's credentials JSON encrypted at rest with AES-GCM. The key is made on first use
 * and kept in the app's private preferences, apart from the encrypted value.
 */
public class EncryptedAppSettings {
    /**
     * GCM is a stream mode, so no padding is needed.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is the size GCM takes without extra processing.
     */
    private static final int IV_LENGTH = 12;
    /**
     * 128 bits is the longest tag GCM allows; any change to the stored bytes fails the check.
     */
    private static final int TAG_BITS = 128;

    private final SharedPreferences preferences;
    private final SharedPreferences keyPreferences;

    public EncryptedAppSettings(Context context) {
        preferences = context.getSharedPreferences("EncryptedSettings", Context.MODE_PRIVATE);
        // The key and the value are kept in separate preference files.
        keyPreferences = context.getSharedPreferences("EncryptedSettingsKey", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first-time callers can't each make a key, where the second one
     * written would leave values encrypted with the first unreadable.
     */
    private synchronized SecretKey getKey() throws GeneralSecurityException {
        String stored = keyPreferences.getString("key", null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // commit, not apply, writes the key before it encrypts anything, so a value is never
        // stored under a key that is not yet saved.
        keyPreferences.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    /**
     * Null when nothing is stored or the stored value can't be decrypted.
     */
    public String getCredentialsJson() {
        String stored = preferences.getString("credentials", null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 stored bytes are the IV.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The remaining bytes are ciphertext followed by the tag. doFinal checks the tag and
            // throws instead of returning altered text.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Stored as Base64 of the random IV followed by the ciphertext. Null removes the value.
     */
    public void setCredentialsJson(String json) {
        if (json == null) {
            preferences.edit().remove("credentials").apply();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every write, because GCM must never reuse an IV with the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // The value goes into the file of its own, not the key's file.
            preferences.edit().putString("credentials", Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            // Unlike reading, a failure here is thrown, so a caller never assumes the credentials
            // were saved.
            throw new IllegalStateException("Failed to encrypt credentials", e);
        }
    }
}
