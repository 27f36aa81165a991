package app.codec2;

import java.io.IOException;
import java.io.OutputStream;

public abstract class StreamWriter {
   protected OutputStream out;
   public int protocolVersion = -1;

   protected StreamWriter( OutputStream out ) {
      this.out = out;
   }


   /**
    * map Cyrillic chars of the string to cp1251 bytes
    */
   static byte[] encodeString( final String s ) {
      // Each char gives one Latin-1 byte ('?' if it has none), so that ret[i] lines up with charAt(i), and it is what
      // readMappedChar takes the bytes it does not map for. Chars that are not mapped keep that byte.
      int len = s.length();
      byte[] ret = new byte[ len ];
      for( int i = 0; i < len; i++ ) {
         char c = s.charAt( i );
         ret[ i ] = c <= 255 ? ( byte )c : ( byte )'?';
      }
      int ch;
      for( int i = 0; i < len; i++ ) {
         switch( ( ch = s.charAt( i ) ) ) {
            case 1105:
               ret[ i ] = ( byte )184;
               break;
            case 1108:
               ret[ i ] = ( byte )186;
               break;
            case 1111:
               ret[ i ] = ( byte )191;
               break;
            case 1030:
               ret[ i ] = ( byte )178;
               break;
            case 1110:
               ret[ i ] = ( byte )179;
               break;
            case 1168:
               ret[ i ] = ( byte )165;
               break;
            case 1169:
               ret[ i ] = ( byte )180;
               break;
            case 1025:
               ret[ i ] = ( byte )168;
               break;
            case 1028:
               ret[ i ] = ( byte )170;
               break;
            case 1031:
               ret[ i ] = ( byte )175;
               break;
            default:
               // Inverse of readMappedChar's range rule, so 1040 gives 192.
               if( 1040 <= ch && ch <= 1103 ) {
                  ch = ch - 1040;
                  ret[ i ] = ( byte )( ch + 192 );
               }
               break;
         }
      }
      return ret;
   }

   /**
    * flush the underlying stream
    */
   public void flush() throws IOException {
      out.flush();
   }
}
