/*
 * Joins two strings with +, so a null operand becomes the text null.
 */
package common;

public final class StringUtils {

    public static String concat(String a, String b) {
        return a + b;
    }
}
