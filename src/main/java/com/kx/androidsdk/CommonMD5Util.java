/*
 * Hashes strings with MD5 for the request signatures and tokens the other classes produce.
 */
package com.kx.androidsdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonMD5Util {
    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String getMD5(String str) {
        try {
            // The string is hashed as its UTF-8 bytes, so non-ASCII text gives the same digest on
            // every device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two lowercase digits and prints a negative byte unsigned
                // (-1 gives ff), so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every JVM must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
