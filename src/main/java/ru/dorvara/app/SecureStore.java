/*
 * Keeps encrypted strings in SharedPreferences under AES-GCM keys held in the Android Keystore.
 * The constructor picks the preferences file: the whitelist file for mode 1, the session file
 * otherwise. store encrypts with the matching key and saves the Base64 ciphertext and IV,
 * readToken reverses this for the session token, and clear wipes the file. All three are
 * synchronized, so their calls on one instance never interleave.
 */
package ru.dorvara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStore {
    public final SharedPreferences prefs;
    /**
     * Also chosen in store: 0 saves a token with the session key, and any other value saves a
     * whitelist config with the whitelist key.
     */
    public final int mode;

    public SecureStore(DorvaRaApplication app, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                prefs = app.getSharedPreferences("dorvara_secure_whitelist_config", Context.MODE_PRIVATE);
                break;
            default:
                prefs = app.getSharedPreferences("dorvara_secure_session", Context.MODE_PRIVATE);
                break;
        }
    }

    public final synchronized void store(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        switch (mode) {
            case 0:
                Cipher sessionCipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher picks one; it is read back below and must be
                // saved with the ciphertext, or decryption cannot succeed.
                sessionCipher.init(Cipher.ENCRYPT_MODE, getSessionKey());
                // GCM appends its authentication tag to the ciphertext, so decryption also checks
                // that the stored bytes were not altered.
                byte[] encryptedToken = sessionCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                String encodedToken = Base64.encodeToString(encryptedToken, Base64.NO_WRAP);
                String tokenIv = Base64.encodeToString(sessionCipher.getIV(), Base64.NO_WRAP);
                // Ciphertext and IV go into one edit so they are committed together; apply writes
                // to disk in the background.
                prefs.edit().putString("token", encodedToken).putString("iv", tokenIv).apply();
                break;
            default:
                // Null or empty counts as blank, and otherwise each code point is checked. "  \t"
                // is rejected with IllegalArgumentException before any key is touched, while " x"
                // passes.
                boolean allSpace = value == null || value.isEmpty();
                if (!allSpace) {
                    int i = 0;
                    while (true) {
                        int len = value.length();
                        if (i >= len) break;
                        int cp = value.codePointAt(i);
                        allSpace = Character.isWhitespace(cp);
                        if (!allSpace) break;
                        i += Character.charCount(cp);
                    }
                }
                if (allSpace) {
                    throw new IllegalArgumentException("Whitelist configuration is empty");
                }
                Cipher whitelistCipher = Cipher.getInstance("AES/GCM/NoPadding");
                whitelistCipher.init(Cipher.ENCRYPT_MODE, getWhitelistKey());
                byte[] encryptedConfig = whitelistCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                String encodedConfig = Base64.encodeToString(encryptedConfig, Base64.NO_WRAP);
                String configIv = Base64.encodeToString(whitelistCipher.getIV(), Base64.NO_WRAP);
                // Stored under config rather than token; the iv key name is shared, but these
                // entries live in the whitelist file.
                prefs.edit().putString("config", encodedConfig).putString("iv", configIv).apply();
                break;
        }
    }

    public final synchronized void clear() {
        // Removes every entry in this instance's file, ciphertext and IV alike.
        prefs.edit().clear().apply();
    }

    public synchronized String readToken() {
        String encoded = prefs.getString("token", null);
        String iv = prefs.getString("iv", null);
        // A missing token or IV means nothing was saved, so the result is null rather than an
        // exception.
        if (encoded == null || iv == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the length used when encrypting, and the stored IV
            // is reused exactly.
            cipher.init(Cipher.DECRYPT_MODE, getSessionKey(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any decryption failure, such as changed data or a key no longer in the keystore,
            // wipes the file, so later calls return null straight away.
            prefs.edit().clear().apply();
            return null;
        }
    }

    /**
     * Returns the session key, creating it on first use. The key is limited to encrypt and decrypt
     * with GCM and no padding, which matches the cipher string used in store and readToken.
     */
    public static SecretKey getSessionKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before getKey can look up an alias; null means no
        // input stream or password.
        keyStore.load(null);
        Key key = keyStore.getKey("dorvara_session_key", null);
        // A missing alias gives null, which fails instanceof and falls through to generating a new
        // key under the same alias.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("dorvara_session_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Built like getSessionKey but under its own alias, so session and whitelist data never share
     * a key.
     */
    public static SecretKey getWhitelistKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("dorvara_whitelist_config_key", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("dorvara_whitelist_config_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
