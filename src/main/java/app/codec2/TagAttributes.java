/*
 * Holds one tag's name and its attributes as two parallel vectors with matching indexes. Lookups
 * compare names without regard to case and leave the match in lastValue for getLastValue.
 */
package app.codec2;

import java.util.Vector;

public class TagAttributes {
   private String tagName = "sf";
   private Vector names, values;
   private String lastValue = null;

   public TagAttributes() {
      names = new Vector();
      values = new Vector();
   }

   /**
    * return value of the last attribute found
    */
   public String getLastValue() {
      return lastValue;
   }

   /**
    * Starting a new tag drops the previous tag's attributes and its last lookup result.
    */
   public void setTagName( String s ) {
      tagName = s;
      names.removeAllElements();
      values.removeAllElements();
      lastValue = null;
   }

   public void addAttribute( String ss, String sv ) {
      names.addElement( ss );
      values.addElement( sv );
   }

   public boolean isTagName( String s ) {
      return tagName.equalsIgnoreCase( s );
   }

   /**
    * set lastValue to the value of attribute
    * <p>
    * retrun true if found
    */
   public boolean findAttribute( String aName ) {
      // Searches from the end, so when a name was added twice the later value wins.
      for( int i = names.size() - 1; i >= 0; i-- )
         if( ( ( String )names.elementAt( i ) ).equalsIgnoreCase( aName ) ) {
            lastValue = ( String )values.elementAt( i );
            return true;
         }
      return false;
   }

   public String toString() {
      String o = super.toString() + " " + tagName + " ";
      for( int i = 0; i < names.size(); i++ )
         o += names.elementAt( i ).toString() + "=\"" + values.elementAt( i ).toString() + "\"";
      return o + ">";
   }
}
