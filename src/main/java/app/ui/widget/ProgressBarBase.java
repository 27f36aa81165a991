/*
 * Declares an abstract named, persistable, event-listening widget base whose constructor only
 * passes its style to the superclass, along with eight public static Class slots that this code
 * never assigns.
 */
package app.ui.widget;

import app.event.EventListener;
import app.expr.eval.Persistable;
import app.format.Style;
import app.serial.NamedWidget;

public abstract class ProgressBarBase extends NamedWidget implements Persistable, EventListener {

	public static Class primaryClass;

    public static Class secondaryClass;
    
    public static Class tertiaryClass;
    
	public static Class quaternaryClass;    
    
	public static Class quinaryClass;
    
	public static Class senaryClass;
    
	public static Class septenaryClass;
    
	public static Class octonaryClass;
    
    public ProgressBarBase(Style context) {
        super(context);
    }

}
