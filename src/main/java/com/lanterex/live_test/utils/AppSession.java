/*
 * Encrypts a text with DES and returns the result as Base64.
 */
package com.lanterex.live_test.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AppSession {

    /**
     * DES/ECB/PKCS5Padding with the 8-byte key, as Base64 without line breaks; null text gives
     * null.
     */
    public static String encrypt(String key, String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec takes the first 8 key bytes and throws if there are fewer. That, a null
            // key, or any cipher failure comes out as an IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            // Padding rounds up to whole 8-byte blocks: 5 bytes of text give 8 bytes, which is 12
            // Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
