/*
 * Small string helpers shared by the SDK.
 */
package cn.mibetia.supersdk.util;

import java.security.SecureRandom;

public class StringUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One random lower-case letter. */
    public static String randomChar() {
        // nextInt(26) yields 0 to 25; added to 'a', that spans 'a' to 'z', so 3 gives 'd'.
        return String.valueOf((char) ('a' + RANDOM.nextInt(26)));
    }

    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; " " does not.
        return s == null || s.length() == 0;
    }
}
