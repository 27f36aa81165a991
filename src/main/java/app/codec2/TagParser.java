/*
 * Reads the next tag or word of text from a Tokenizer into the inherited attribute store; isText
 * tells which of the two was read.
 */
package app.codec2;

import app.codec.DebugUtil;

public class TagParser
   extends TagAttributes {
   public boolean isText;
   public String text;

   public boolean parseTag( Tokenizer t ) {
      boolean ret;
      try {
         while( true ) {
            ret = true;
            t.skipSpace();
            if( t.nextChar() == '<' ) {
               isText = false;
               String tName = t.readWord();
               if( tName != null ) {
                  setTagName( new String( tName ) );
                  String n, v;
                  // For <a href="x">, each pass reads the char after the last item and pushes it
                  // back. It then skips spaces and '=' and reads href and the quoted x, stopping
                  // once the char read is '>'. Pairs without a name or a quoted value are dropped.
                  while( t.nextChar() != '>' ) {
                     t.unread();
                     t.skipSpace();
                     n = t.readWord();
                     t.skipSpace();

                     v = t.readQuoted();
                     if( n != null && v != null )
                        addAttribute( n, v );
                  }
                  break;
               }
            } else {
               isText = true;
               t.unread();
               text = t.readWord();
               if( text != null )
                  break;
               // A delimiter with no word before it is consumed so the next pass moves past it.
               t.nextChar();
            }
         }
      } catch( Exception e ) {
         DebugUtil.logMessage( e, "C_TegGet.InputHTML" );
         // Any exception, end of stream included, is logged and reported as false.
         ret = false;
      }

      return ret;
   }

   /**
    * for debugging purposes
    */
   public String toString() {
      return isText ? "CLASS{77}TXT=" + text : "CLASS{77}" + super.toString();
   }

}
