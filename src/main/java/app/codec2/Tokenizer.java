package app.codec2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tokenizer over a cp1251 byte stream that allows a single char to be pushed back.
 */
public class Tokenizer
   extends StreamReader {
   protected boolean pushedBack = false;
   protected char current = '\n';
   /**
    * Tokens are capped at 200 chars. A longer run is split, and the rest is returned by the next
    * read.
    */
   protected char[] buffer = new char[ 200 ];
   int column = 0, line = 1;

   public Tokenizer( final InputStream in ) {
      super( in );
   }

   /**
    * return the pushed-back char or read the next one
    * <p>
    * the position info is incremented here
    */
   public char nextChar() throws IOException {
      // A pushed-back char is returned again without moving the line or column.
      char ret;
      if( pushedBack ) {
         pushedBack = false;
         ret = current;
      } else {
         current = readMappedChar();
         column++;
         if( current == '\n' ) {
            column = 0;
            line++;
         }
         ret = current;
      }
      return ret;
   }

   // read up to the given character; null if nothing precedes it
   public String readUntil( char ch ) throws IOException {
      int i = 0;
      do {
         buffer[ i++ ] = nextChar();
      } while( current != ch && i < 200 );
      pushedBack = true;
      // The ending char is pushed back and left out of the token. When it was the first char, the
      // result is null.
      return i == 1 ? null : new String( buffer, 0, --i );
   }

   // skip whitespace and '=' chars
   public void skipSpace() throws IOException {
      do {
         nextChar();
      } while( current == ' ' || current == '\t' || current == '\n' || current == '\r' || current == '=' );
      // Leaves the first char that is not a space or '=' to be read again.
      pushedBack = true;
   }

   // read until first whitespace, tag bracket, '=' or zero char
   public String readWord() throws IOException {
      int i = 0;
      do {
         buffer[ i++ ] = nextChar();
      } while( current != ' ' && current != '\t' && current != '\n' && current != '\r' && current != 0 && current != '<' && current != '>' && current != '=' && i < 200 );
      pushedBack = true;
      return i == 1 ? null : new String( buffer, 0, --i );
   }

   // quoted word reading
   public String readQuoted() throws IOException {
      String ret = null;
      nextChar();
      if( current == '\"' ) {
         int i = 0;
         do {
            buffer[ i++ ] = nextChar();
         } while( current != '\"' && i < 200 );
         if( current != '\"' )
            pushedBack = true;
         // The closing quote is consumed and not pushed back. An empty pair of quotes gives null.
         ret = i == 1 ? null : new String( buffer, 0, --i );
      } else
         pushedBack = true;
      return ret;
   }

   /**
    * next char returns current
    */
   public void unread() {
      pushedBack = true;
   }

}
