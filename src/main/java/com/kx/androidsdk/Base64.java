/*
 * Decodes standard Base64 text to bytes through the JDK decoder, which throws
 * IllegalArgumentException on malformed input.
 */
package com.kx.androidsdk;

public class Base64 {
    public static byte[] decode(String str) {
        return java.util.Base64.getDecoder().decode(str);
    }
}
