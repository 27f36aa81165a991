/*
 * Named rule written as type 9; both size queries return zero whatever the name or style.
 */
package app.layout;

import app.style.FormatResolver;

public class NullSize extends NamedSize {

    public NullSize() {
        
    }
    
    public NullSize(String name) {
        super(name);
    }

    @Override
    public int minSize(FormatResolver style) {
        return 0;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 0;
    }

}
