/*
 * Computes an HMAC-SHA256 of a string under a string key and returns the 32-byte result as a
 * 64-character lowercase hex string built by toHex.
 */
package com.pelsatix.messenger.hash;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner {

    private static final String HMAC_ALGORITHM = "hmacSHA256";

    /**
     * Both the key and the data are turned into bytes with the platform default charset before
     * signing.
     */
    public static String hmacHex(String data, String key) {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), HMAC_ALGORITHM);
        Mac mac = null;
        try {
            mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return toHex(mac.doFinal(data.getBytes()));
    }

    private static String toHex(final byte[] bytes) {
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so adding 256 maps a value such as -1 to 255, which then
            // prints as "ff" rather than "-1".
            int b = bytes[i];
            if (b < 0) {
                b = b + 256;
            }
            // A value below 16 has one hex digit, so a leading zero keeps every byte two
            // characters wide; for example, 10 becomes "0a".
            if (b < 16) {
                result.append("0");
            }
            result.append(Integer.toString(b, 16));
        }
        return result.toString();
    }
}
