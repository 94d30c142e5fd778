/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using the key and IV held in the
 * class constants, and returns Base64 without line breaks. Callers use the result as the json form
 * field, and any failure returns null.
 */
package com.quavebex.dkb.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密(AES/CBC/PKCS5Padding,结果Base64)
 */
public class CryptAES {

    private static final String KEY = "qbDkbAesKey2026!";
    private static final String IV = "qbDkbAesIv-2026!";

    public static String AES_Encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key string must encode to 16, 24 or 32 bytes and the IV to exactly 16, or init
            // throws.
            SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, so it goes into a form field unchanged.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
