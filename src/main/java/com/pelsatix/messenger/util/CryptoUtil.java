/*
 * Encrypts with AES in CBC mode and PKCS5 padding. encrypt turns bytes into Base64 text, and
 * decrypt reverses it and reads the result as UTF-8. Both methods build a fresh Cipher into one
 * static field, initialize it with the given key and IV spec, then run doFinal. They are
 * synchronized because that field is shared between calls.
 */
package com.pelsatix.messenger.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    private static final String CHARSET_NAME = "UTF-8";
    private static final String ALGORITHM = "AES";
    private static final String MODE = "CBC";
    private static final String PADDING = "PKCS5Padding";
    private static final TaggedLogger LOG = TaggedLogger.forClass(CryptoUtil.class);
    /**
     * Replaced on every encrypt or decrypt call, and only touched while holding the class lock.
     */
    private static Cipher cipher;

    private CryptoUtil() {
    }

    public static SecretKeySpec createSecretKey(byte[] key) {
        return new SecretKeySpec(key, ALGORITHM);
    }

    public static AlgorithmParameterSpec createIvSpec(byte[] iv) {
        return new IvParameterSpec(iv);
    }

    /**
     * A failure to obtain the cipher surfaces as an unchecked RuntimeException, not
     * GeneralSecurityException.
     */
    private static void getCipherInstance() {
        try {
            String algorithmStr = ALGORITHM + "/" + MODE + "/" + PADDING;
            cipher = Cipher.getInstance(algorithmStr);
        } catch (Exception e) {
            LOG.error("Getting cipher instance failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A rejected key or IV also becomes a RuntimeException, so a caller's GeneralSecurityException
     * handling covers only the doFinal step.
     */
    private static void initCipher(int opMode, Key key, AlgorithmParameterSpec ivSpec) {
        try {
            cipher.init(opMode, key, ivSpec);
        } catch (Exception e) {
            LOG.error("Cipher initialize failed", e);
            throw new RuntimeException(e);
        }
    }

    public static synchronized String encrypt(byte[] message, Key key, AlgorithmParameterSpec ivSpec) throws GeneralSecurityException {
        getCipherInstance();
        initCipher(Cipher.ENCRYPT_MODE, key, ivSpec);

        byte[] bytes;
        try {
            bytes = cipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw e;
        }

        // Base64.DEFAULT inserts line breaks into long output, and the Base64.DEFAULT decoding in
        // decrypt accepts them.
        String result = Base64.encodeToString(bytes, Base64.DEFAULT);
        return result;
    }

    public static synchronized String decrypt(String message, Key key, AlgorithmParameterSpec ivSpec) throws GeneralSecurityException {
        getCipherInstance();
        initCipher(Cipher.DECRYPT_MODE, key, ivSpec);

        String result;
        try {
            byte[] bytes = cipher.doFinal(Base64.decode(message.getBytes(), Base64.DEFAULT));
            result = new String(bytes, CHARSET_NAME);
        } catch (Exception e) {
            // Any failure here is rethrown as GeneralSecurityException, including bad padding,
            // malformed Base64 or a charset lookup.
            throw new GeneralSecurityException(e);
        }

        return result;
    }
}
