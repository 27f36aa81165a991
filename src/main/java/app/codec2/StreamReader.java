/*
 * Base for readers that wrap an InputStream in a DataInputStream that subclasses share as dataIn.
 * It offers raw byte copies, compact integers, and single-byte chars mapped to Unicode.
 */
package app.codec2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {
   protected DataInputStream dataIn;

   protected StreamReader( InputStream in ) {
      dataIn = new DataInputStream( in );
   }

   public int readInto( byte[] b, int off, int len ) throws IOException {
      return dataIn.read( b, off, len );
   }

   /**
    * Reads one byte at a time through readByte, so a stream that ends before len bytes throws
    * EOFException rather than giving a short array; len 0 gives an empty array.
    */
   public byte[] readBytes( int len ) throws IOException {
      if( len < 0 )
         throw new IOException( "negative length " + len );
      ByteArrayOutputStream ret = new ByteArrayOutputStream();
      for( int i = 0; i < len; i++ )
         ret.write( dataIn.readByte() );
      return ret.toByteArray();
   }

   /**
    * read compact integer: a single byte, or a marker byte followed by a short or an int
    */
   public int readVarInt() throws IOException {
      int ret = dataIn.readByte();
      switch( ret ) {
         case 126:
            // The short holds value - 32768, so adding 32768 back restores the range 0 to 65535; a
            // stored -32468 gives 300.
            ret = ( int )( dataIn.readShort() - ( int )-32768 );
            break;
         case 127:
            ret = ( int )dataIn.readInt();
            break;
         default:
            ret += 128;
            break;
      }
      return ret;
   }

   /**
    * map a cp1251 byte to its Unicode char
    */
   protected char readMappedChar() throws IOException {
      int b = ( dataIn.readUnsignedByte() ) & 0xFF;
      char ch;
      switch( b ) {
         case 184:
            ch = 1105;
            break;
         case 186:
            ch = 1108;
            break;
         case 175:
            ch = 1031;
            break;
         case 178:
            ch = 1030;
            break;
         case 179:
            ch = 1110;
            break;
         case 165:
            ch = 1168;
            break;
         case 180:
            ch = 1169;
            break;
         case 168:
            ch = 1025;
            break;
         case 170:
            ch = 1028;
            break;
         case 191:
            ch = 1111;
            break;
         default:
            // Bytes 192 to 255 map in order onto 1040 to 1103, so 200 becomes 1048; any other byte
            // not listed above becomes the char with the same code.
            ch = ( 192 <= b && b <= 0xFF ) ? ( char )( b + 1040 - 192 ) : ( char )b;
            break;
      }
      return ch;
   }
}
