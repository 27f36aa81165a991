/*
 * Named rule written as type 14 that reports zero for both minimum and maximum, whatever its name.
 */
package app.layout;

import app.style.FormatResolver;

public class PlaceholderSize extends NamedSize {

    public PlaceholderSize() {

    }

    public PlaceholderSize(String name) {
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
