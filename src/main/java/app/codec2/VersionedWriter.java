/*
 * Encodes the format that VersionedReader decodes. Callers register fonts and backgrounds with
 * addFont and addBackground to get 1-based ids, write primitives, compact integers and strings,
 * and then call toBytes to serialize the registered tables for the same version. out and dataOut
 * write to the same stream, and DataOutputStream does not buffer, so bytes from the two arrive in
 * call order.
 */
package app.codec2;

import app.BinaryUtil;
import app.format.Style;
import app.layout.SizeRule;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class VersionedWriter extends StreamWriter {
   private final Vector fnt = new Vector(),
           bgr = new Vector();
   public final byte version;
   DataOutputStream dataOut;

   public VersionedWriter( OutputStream out, byte version ) {
      super( out );
      dataOut = new DataOutputStream( out );
      this.version = version;
   }

   private boolean hasPending() {
      return fnt.size() + bgr.size() > 0;
   }

   /**
    * remember the background for output in advanced format
    */
   public int addBackground( SizeRule br ) {
      int id = 0;
      if( br == null ) {
         id = 0;
      } else {
         // indexOf finds an equal entry already stored and reuses its id, so adding A, B, then A
         // again returns 1, 2, 1; null gives 0.
         id = bgr.indexOf( br );
         if( id >= 0 )
            id++;
         else {
            bgr.addElement( br );
            id = bgr.size();
         }
      }
      return id;
   }

   /**
    * remember the font for output in advanced format
    */
   public int addFont( Style fn ) {
      int id = 0;
      if( fn == null ) {
         id = 0;
      } else {
         // Uses the same id scheme as addBackground, applied to the font list.
         id = fnt.indexOf( fn );
         if( id >= 0 )
            id++;
         else {
            fnt.addElement( fn );
            id = fnt.size();
         }
      }
      return id;
   }

   public final void writeFloat( float v ) throws IOException {
      dataOut.writeFloat( v );
   }

   public void writeVarInt( int value ) throws IOException {
      // Uses the same layout as CountingWriter.writeVarInt: 0 to 249 as one byte, value - 128; up
      // to 65535 as marker 126 plus a short; anything else as marker 127 plus an int.
      if( value < 0 ) {
         writeByte( 127 );
         writeInt( value );
      } else
         if( value < 250 )
            writeByte( value - 128 );
         else
            if( value < 65536 ) {
               writeByte( 126 );
               writeShort( value - 32768 );
            } else {
               writeByte( 127 );
               writeInt( value );
            }
   }

   public final void writeLong( long v ) throws IOException {
      dataOut.writeLong( v );
   }

   /**
    * save string
    * <p>
    * versions up to 27 get one cp1251 byte per char, later versions get UTF-16 chars
    */
   public void writeString( String s ) throws IOException {
      if( s != null ) {
         // The char count is written, not the byte count; null and the empty string both write
         // only 0.
         writeVarInt( s.length() );
         if( version <= 27 ) {
            out.write( encodeString( s ) );
         } else
            dataOut.writeChars( s );
      } else
         writeVarInt( 0 );
   }

   public final void writeBoolean( boolean v ) throws IOException {
      dataOut.writeBoolean( v );
   }

   public void writeBytes( byte[] bt ) throws IOException {
      writeRaw( bt );
   }

   /**
    * serialize the collected font and background tables
    */
   public byte[] toBytes() throws IOException {
      byte[] ret = null;
      // Before version 17 there are no tables and null is returned.
      if( version >= 17 ) {
         ByteArrayOutputStream bout = null;
         try {
            bout = new ByteArrayOutputStream();
            // A fresh writer of the same version collects the two counted lists; anything
            // registered on it while the records are written becomes a further table section.
            VersionedWriter vw = new VersionedWriter( bout, version );
            vw.writeVarInt( fnt.size() );
            for( Enumeration ve = fnt.elements(); ve.hasMoreElements(); ) {
               ( ( Style )ve.nextElement() ).writeWithType( vw );
            }
            vw.writeVarInt( bgr.size() );
            for( Enumeration ve = bgr.elements(); ve.hasMoreElements(); ) {
               ( ( SizeRule )ve.nextElement() ).write( vw );
            }
            // From version 26 a length prefix comes first; with nothing pending it is four zero
            // bytes, which readTables takes to mean the lists follow inline.
            if( version >= 26 ) {
               if( vw.hasPending() ) {
                  // add length start
                  byte[] p = vw.toBytes();
                  byte[] cur = bout.toByteArray();
                  // The nested section goes first and the length covers both parts, so readTables
                  // can read the block whole and parse it with an inner reader. A 10-byte section
                  // followed by 25 bytes of lists gives a length of 35.
                  ret = BinaryUtil.concat( BinaryUtil.encodeLength( p.length + cur.length ), p, cur );
               } else
                  ret = BinaryUtil.concat( new byte[]{0, 0, 0, 0}, bout.toByteArray() );
            } else
               ret = bout.toByteArray();
         } finally {
            if( bout != null )
               try {
                  bout.close();
               } catch( IOException ex1 ) {
                  ex1.printStackTrace();
               }
         }
      }
      return ret;
   }

   public final void writeByte( int v ) throws IOException {
      dataOut.write( v );
   }

   public void writeRaw( byte[] bt ) throws IOException {
      out.write( bt );
   }

   public final void writeShort( int v ) throws IOException {
      dataOut.writeShort( v );
   }

   public final void writeChar( int v ) throws IOException {
      dataOut.writeChar( v );
   }

   public final void writeInt( int v ) throws IOException {
      dataOut.writeInt( v );
   }

   @Override
   public String toString() {
      return "CLASS{30}";
   }
}
