package c.b.a.b;

import java.security.MessageDigest;

/**
 * The request and reply encoding of the railway enquiry service: the characters of a text are
 * rotated in place. baseUrl is the service's address, read from the system property enquiry.url.
 */
public class CharArrayRotator {
    /**
     * Read once, when the class loads; null if the property is unset.
     */
    public static String baseUrl = System.getProperty("enquiry.url");

    /** Rotates the characters of text left by n places, e.g. rotate("abcd", 1) is "bcda". */
    public static String rotate(String text, int n) {
        if (text.isEmpty()) {
            return text;
        }
        // floorMod wraps negative and oversized n: rotate("abcd", -1) is "dabc", and
        // rotate("abcd", 5) is "bcda".
        n = Math.floorMod(n, text.length());
        return text.substring(n) + text.substring(0, n);
    }

    /** A request: its two halves swap places. */
    public static String encode(String text) {
        // For odd lengths the first half is the shorter one: "abcde" becomes "cdeab".
        return rotate(text, text.length() / 2);
    }

    /** A reply: rotated left by the length of both keys together by the service, turned back. */
    public static String decrypt(String key1, String key2, String text) {
        // Only the combined length of the keys matters, not their content.
        return rotate(text, -(key1 + key2).length());
    }

    /** SHA-256 of text, in hex. */
    public static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            // Two lowercase hex digits per byte, so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
