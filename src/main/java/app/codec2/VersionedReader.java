/*
 * Decodes a versioned binary format. readTables loads a font table and a background table, getFont
 * and getBackground turn 1-based ids into entries of those tables, and the other methods read
 * primitives and strings from the same DataInputStream. readTables has to run before ids are
 * resolved; until then both lookups log and return null. The version decides the table layout and
 * the string encoding, matching what VersionedWriter.toBytes and writeString produce.
 */
package app.codec2;

import app.BinaryUtil;
import app.format.Style;
import app.layout.SizeRule;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class VersionedReader extends StreamReader {
   private SizeRule bgr[];
   private Style fnt[];
   private int bgrCount = 0;
   public final byte version;

   public VersionedReader( InputStream in, byte version ) {
      super( in );
      this.version = version;
   }

   @Override
   public int readInto( byte[] b, int off, int len ) throws IOException {
      return dataIn.read( b, off, len );
   }

   /**
    * resolve a font index
    */
   public Style getFont( int id ) {
      Style f = null;
      // Ids are 1-based and 0 means none. A negative id, an id past the end of the table, or a
      // table not yet loaded is caught, logged, and gives null.
      if( id != 0 ) {
         try {
            f = fnt[ id - 1 ];
         } catch( Exception e ) {
            System.err.println( "ReadFont id=" + id );
            e.printStackTrace();
         }
      }
      return f;
   }

   /**
    * load the font and background tables
    */
   public void readTables() throws IOException {
      int mLen;
      // Before version 17 no tables are read. From 17 to 25 the two counted lists follow inline.
      if( version >= 17 ) {
         if( version >= 26 ) {
            // raw block
            mLen = BinaryUtil.decodeInt( dataIn.readUnsignedByte(), dataIn.readUnsignedByte(), dataIn.readUnsignedByte(), dataIn.readUnsignedByte() );
            // From version 26 a 4-byte length comes first. A positive length marks a block holding
            // a nested table section followed by these tables; 0 means the lists follow inline as
            // in older versions.
            if( mLen > 0 ) {
               ByteArrayInputStream b = null;
               try {
                  b = new ByteArrayInputStream( readBytes( mLen ) );
                  // The nested reader first loads its own tables, the section that
                  // VersionedWriter.toBytes places ahead of these lists, and only then are the
                  // fonts and backgrounds kept here read from it.
                  VersionedReader vr = new VersionedReader( b, version );
                  vr.readTables();
                  fnt = readFonts( vr ); // fonts
                  bgr = readBackgrounds( vr ); // backgrounds
               } finally {
                  if( b != null )
                     try {
                        b.close();
                     } catch( IOException i ) {
                        i.printStackTrace();
                     }
               }
               return;
            }
         }
         fnt = readFonts( this ); // fonts
         bgr = readBackgrounds( this ); // backgrounds
      }
   }

   private static int readCount( VersionedReader r ) throws IOException {
      int n = r.readVarInt();
      // A 127 marker can carry a negative int, which is rejected here before it becomes a loop
      // bound.
      if( n < 0 )
         throw new IOException( "negative count " + n );
      return n;
   }

   private static Style[] readFonts( VersionedReader r ) throws IOException {
      int n = readCount( r );
      Vector v = new Vector();
      for( int i = 0; i < n; i++ )
         v.addElement( Style.readStyle( r ) );
      Style[] ret = new Style[ v.size() ];
      v.copyInto( ret );
      return ret;
   }

   private static SizeRule[] readBackgrounds( VersionedReader r ) throws IOException {
      int n = readCount( r );
      Vector v = new Vector();
      for( int i = 0; i < n; i++ )
         v.addElement( SizeRule.read( r ) );
      SizeRule[] ret = new SizeRule[ v.size() ];
      v.copyInto( ret );
      return ret;
   }

   /**
    * resolve background index defined earlier
    */
   public SizeRule getBackground( int id ) {
      SizeRule b = null;
      if( id != 0 ) {
         try {
            b = bgr[ id - 1 ];
         } catch( Exception e ) {
            System.err.println( "ReadBackground id=" + id );
            e.printStackTrace();
         }
      }
      return b;
   }

   public boolean readBoolean() throws IOException {
      return dataIn.readBoolean();
   }

   public byte readByte() throws IOException {
      return dataIn.readByte();
   }

   public char readChar() throws IOException {
      return dataIn.readChar();
   }

   public float readFloat() throws IOException {
      return dataIn.readFloat();
   }

   public int readInt() throws IOException {
      return dataIn.readInt();
   }

   public long readLong() throws IOException {
      return dataIn.readLong();
   }

   public short readShort() throws IOException {
      return dataIn.readShort();
   }

   public int readUnsignedByte() throws IOException {
      return dataIn.readUnsignedByte();
   }

   /**
    * Fills the range completely, waiting for more bytes as needed; the end of the stream before
    * that throws EOFException.
    */
   public void readFully( byte[] b, int off, int len ) throws IOException {
      dataIn.readFully( b, off, len );
   }

   /**
    * load string
    * <p>
    * versions up to 27 store one cp1251 byte per char, later versions store UTF-16 chars
    */
   public String readString() throws IOException {
      String ret = null;
      int len = readVarInt();
      if( len < 0 )
         throw new IOException( "negative length " + len );
      // An empty string and null are both written as length 0, so both read back as null.
      if( len == 0 )
         ret = null;
      else {
         StringBuffer res = new StringBuffer();
         // Up to version 27 each char is one byte decoded by readMappedChar; later versions use
         // one 2-byte big-endian char each.
         if( version <= 27 ) {
            for( int i = 0; i < len; i++ )
               res.append( readMappedChar() );
         } else {
            for( int i = 0; i < len; i++ )
               res.append( dataIn.readChar() );
         }
         ret = res.toString();
      }
      return ret;
   }

   @Override
   public String toString() {
      return "CLASS{83}";
   }

}
