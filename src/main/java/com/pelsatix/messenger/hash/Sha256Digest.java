/*
 * Computes SHA-256 digests, either as 32 raw bytes from sha256 or as a 64-character lowercase hex
 * string from sha256Hex. sha256Hex hashes the input's default-charset bytes and then formats each
 * digest byte as two hex digits.
 */
package com.pelsatix.messenger.hash;

import com.pelsatix.messenger.util.ArgumentValidator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Digest {

    private Sha256Digest() {
    }

    public static String sha256Hex(String input) {
        ArgumentValidator.checkNotNull(input, "input");

        byte[] digest = sha256(input.getBytes());

        StringBuilder hexBuilder = new StringBuilder();

        for (byte digestByte : digest) {
            // Masking with 0xff turns a signed byte such as -2 into 254, which gives "fe"; a
            // one-digit result such as "a" gets a leading zero below.
            String hex = Integer.toHexString(digestByte & 0xff);

            if (hex.length() == 1) {
                hexBuilder.append('0').append(hex);
            } else {
                hexBuilder.append(hex);
            }
        }

        return hexBuilder.toString();
    }

    public static byte[] sha256(byte[] input) {
        ArgumentValidator.checkNotNull(input, "input");

        MessageDigest digester = null;
        try {
            // A new MessageDigest is created on every call, so no digest state is shared between
            // calls.
            digester = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        digester.update(input);

        return digester.digest();
    }

}
