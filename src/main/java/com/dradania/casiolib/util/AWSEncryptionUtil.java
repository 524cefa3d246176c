package com.dradania.casiolib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the values exchanged with the warranty server (WatchSerialGetter): AES-128 in
 * CBC mode with PKCS#5 padding under a key and IV that the app shares with that server, the
 * cipher text written as Base64 (one line).<br>
 * {@link #decrypt(String)} is the inverse of {@link #encrypt(String)}.
 */
public final class AWSEncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final byte[] KEY = toBytes("68b935768ad680bb1b5f43a3f3374807");
    private static final byte[] IV = toBytes("d70ef114d46c50421ca99e047ab8f16d");

    private AWSEncryptionUtil() {
    }

    /**
     * @param aPlainText text to encrypt (UTF-8)
     * @return the cipher text as Base64
     * @throws GeneralSecurityException if AES is not available
     */
    public static String encrypt(String aPlainText) throws GeneralSecurityException {
        final byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE).doFinal(aPlainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * @param aCipherText Base64 cipher text made by {@link #encrypt(String)}
     * @return the plain text
     * @throws GeneralSecurityException if the text was not encrypted with this key
     */
    public static String decrypt(String aCipherText) throws GeneralSecurityException {
        final byte[] decrypted = createCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(aCipherText, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher createCipher(int aMode) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(aMode, new SecretKeySpec(KEY, ALGORITHM), new IvParameterSpec(IV));
        return cipher;
    }

    private static byte[] toBytes(String aHex) {
        final byte[] bytes = new byte[aHex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(aHex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
