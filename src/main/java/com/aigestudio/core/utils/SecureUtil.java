/*
 * Computes the MD5 digest of a string as lowercase or uppercase hex, either all 32 characters or
 * the middle 16.
 */
package com.aigestudio.core.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecureUtil {
    public static String md5(String source, boolean is16, boolean isUpper) {
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes());
            byte[] data = md5.digest();
            StringBuilder sb = new StringBuilder("");
            for (byte datum : data) {
                int v = datum;
                // Bytes are signed, so adding 256 maps -1 to 255. Values under 16 get a leading
                // zero, so 10 becomes "0a".
                if (v < 0) v += 256;
                if (v < 16) sb.append("0");
                sb.append(Integer.toHexString(v));
            }
            result = sb.toString();
            // Keeps characters 8 to 23.
            if (is16) result = result.substring(8, 24);
            if (isUpper) result = result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null only when no MD5 provider is found.
        return result;
    }
}
