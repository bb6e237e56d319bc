package a.a;

/**
 * Stands in for the decoder of the enquiry service's built-in address. That address stays hidden:
 * this decodes nothing, and the service is reached through CharArrayRotator.baseUrl instead.
 */
public class Base64Helper {

    public static byte[] decode(byte[] input, int flags) {
        // Always throws, whatever the input; the message names the system property to set instead.
        throw new UnsupportedOperationException("set CharArrayRotator.baseUrl (system property enquiry.url)");
    }
}
