/*
 * Generates random strings of hexadecimal characters, and a colon-separated MAC-style address
 * built from them.
 */
package com.aigestudio.core.utils;

import java.util.Random;

public final class RandomUtil {
    public static String getRandomMac() {
        StringBuilder mac = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            mac.append(getRandomString(1)).append(getRandomString(1));
            if (i != 6) {
                mac.append(":");
            }
        }
        // Six two-character pairs joined by five colons, 17 characters in all, lowercased.
        return mac.toString().toLowerCase();
    }

    public static String getRandomString(int length) {
        String val = "";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                // 65 and 97 are the ASCII codes of 'A' and 'a', so adding 0 to 5 picks A to F in
                // either case; the other branch appends a digit.
                int start = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val = val + (char) (start + random.nextInt(6));
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val = val + String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }
}
