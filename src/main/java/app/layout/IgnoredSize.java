/*
 * Named rule, written as type 11, that reports zero for its minimum and maximum size whatever the
 * style.
 */
package app.layout;

import app.style.FormatResolver;

public class IgnoredSize extends NamedSize {

    public IgnoredSize() {
        
    }
    
    public IgnoredSize(String name) {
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
