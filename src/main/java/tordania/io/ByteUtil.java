/*
 * Combines two bytes big-endian into an unsigned value; 0x01, 0x02 gives 258.
 */
package tordania.io;

public class ByteUtil {
    public static int toShort(byte[] aBytes) {
        if (aBytes.length > 2) {
            throw new RuntimeException("Array too big to converse it to short!");
        }
        return ((aBytes[0] & 0xff) << 8) + (aBytes[1] & 0xff);
    }
}
