/*
 * Reads from a wrapped InputStream, adds the bytes each read consumes to count, and throws
 * EOFException at end of stream instead of returning -1. readVarInt decodes the compact integer
 * layout that CountingWriter.writeVarInt produces.
 */
package app.codec2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CountingReader {
   private long count = 0;
   protected InputStream in;

   public CountingReader( InputStream inStream ) {
      in = inStream;
   }

   public int available() throws IOException {
      return in.available();
   }

   public int readCounted( byte[] b, int off, int len ) throws IOException {
      // This may return fewer than len bytes, and only those are counted.
      int i = in.read( b, off, len );
      if( i < 0 )
         throw new EOFException();
      count += i;
      return i;
   }

   public byte readByte() throws IOException {
      byte[] res = new byte[ 1 ];
      if( in.read( res ) < 0 )
         throw new EOFException();
      count += 1;
      return res[ 0 ];
   }

   public int readVarInt() throws IOException {
      int ch1 = in.read();
      if( ch1 < 0 )
         throw new EOFException();
      // The signed value picks the case: 126 and 127 are markers, and any other byte is offset by
      // 128, so 0x80 (-128) decodes to 0.
      int ret = ( byte )ch1;
      switch( ret ) {
         case 126: {
            int ch2 = in.read();
            int ch3 = in.read();
            if( ( ch2 | ch3 ) < 0 )
               throw new EOFException();
            count += 3;
            // Adds 32768 back to the signed short: bytes 0x81 0xFE form -32258 and give 510.
            ret = ( int )( ( short )( ( ch2 << 8 ) + ( ch3 ) ) - ( int )-32768 ); }
         break;
         case 127: {
            int ch2 = in.read();
            int ch3 = in.read();
            int ch4 = in.read();
            int ch5 = in.read();
            if( ( ch2 | ch3 | ch4 | ch5 ) < 0 )
               throw new EOFException();
            count += 5;
            ret = ( ch2 << 24 ) + ( ch3 << 16 ) + ( ch4 << 8 ) + ( ch5 << 0 ); }
         break;
         default:
            count += 1;
         ret += 128;
         break;
      }
      return ret;
   }
}
