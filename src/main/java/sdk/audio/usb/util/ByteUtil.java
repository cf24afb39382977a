/*
 * Formats raw bytes as text for logs and version displays.
 */
package sdk.audio.usb.util;

public class ByteUtil {

    /**
     * Two lower-case hex digits per byte, e.g. {0x22, 0x10} gives "2210".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops sign extension: byte -1 gives "ff" rather than "ffffffff".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
