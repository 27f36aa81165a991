/*
 * A PGroup that only adds an int slot field, zero by default, and a fixed toString.
 */
package app.ui.widget2;

import app.format.Style;

public class SlotBox extends PGroup {
    int slot = 0;

    public SlotBox(Style style){
    	super(style);
    }

    
    @Override
    public String toString(){
    	return "CLASS{59}";
    }


}
