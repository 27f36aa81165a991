/*
 * Writes through a DataOutputStream while adding bytes to a running total in count, and encodes
 * compact integers in the layout that CountingReader.readVarInt decodes.
 */
package app.codec2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingWriter {
   private long count = 0;
   protected DataOutputStream out;

   public CountingWriter( OutputStream outStream ) {
      out = new DataOutputStream( outStream );
   }

   public void flush() throws IOException {
      out.flush();
   }

   public final void writeByte( int v ) throws IOException {
      out.write( v );
      count += 1;
   }

   public void writeBytes( byte[] bt ) throws IOException {
      out.write( bt );
      count += bt.length;
   }

   public synchronized void writeBytesRange( byte[] b, int off, int len ) throws IOException {
      out.write( b, off, len );
      count += len;
   }

   public final void writeRawByte( int v ) throws IOException {
      out.write( v );
      count += 1;
   }

   /**
    * Values 0 to 249 take one byte, value - 128, at most 121, so they never collide with the
    * markers 126 and 127. Values up to 65535 take a 126 marker and value - 32768 as a short.
    * Larger or negative values take a 127 marker and a 4-byte int. For example, 300 is written as
    * 126 followed by the short -32468.
    */
   public void writeVarInt( int value ) throws IOException {
      if( value < 0 ) {
         writeByte( 127 );
         out.writeInt( value );
         count += 5;
      } else
         if( value < 250 ) {
            writeByte( value - 128 );
            count += 1;
         } else
            if( value < 65536 ) {
               writeByte( 126 );
               out.writeShort( value - 32768 );
               count += 3;
            } else {
               writeByte( 127 );
               out.writeInt( value );
               count += 5;
            }
   }
}
