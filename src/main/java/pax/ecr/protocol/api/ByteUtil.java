/*
 * Reads header fields as big-endian numbers from a byte offset, and prints bytes as
 * space-separated two-digit uppercase hex for the logs.
 */
package pax.ecr.protocol.api;

/**
 * Big-endian numbers in frame headers and bodies, and hex for the logs.
 */
public class ByteUtil {

    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }

    public static short toShort(byte[] data, int offset) {
        // Masking with 0xFF keeps sign extension out: bytes 0x12, 0x34 give 0x1234, and callers
        // mask with 0xFFFF again for values above 32767.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int toInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
