/*
 * Static helpers that turn an int into four big-endian bytes and back again, and join several byte
 * arrays into one new array.
 */
package app;

/**
 * Byte helpers for the versioned streams: the four-byte big-endian length that precedes the style
 * tables, and joining byte arrays.
 */
public class BinaryUtil {

   /**
    * Joins the four bytes (unsigned, most significant first) into an int; the inverse of
    * encodeLength.
    */
   public static int decodeInt( int b0, int b1, int b2, int b3 ) {
      // Each argument must already be 0 to 255; for example decodeInt(0, 0, 1, 2) gives 258.
      return ( b0 << 24 ) | ( b1 << 16 ) | ( b2 << 8 ) | b3;
   }

   /**
    * Writes the value as four bytes, most significant first, as DataOutputStream.writeInt does.
    */
   public static byte[] encodeLength( int value ) {
      // The unsigned shifts keep each byte right even for negative values; encodeLength(258) gives
      // {0, 0, 1, 2}.
      return new byte[]{ ( byte )( value >>> 24 ), ( byte )( value >>> 16 ), ( byte )( value >>> 8 ), ( byte )value };
   }

   /**
    * Joins the parts in order into one new array. A null part adds nothing.
    */
   public static byte[] concat( byte[]... parts ) {
      int len = 0;
      for( byte[] p : parts )
         if( p != null )
            len += p.length;
      // The length is summed in a first pass so one allocation suffices; concat({1}, null, {2, 3})
      // gives {1, 2, 3}.
      byte[] r = new byte[ len ];
      int pos = 0;
      for( byte[] p : parts )
         if( p != null ) {
            System.arraycopy( p, 0, r, pos, p.length );
            pos += p.length;
         }
      return r;
   }
}
