/*
 * Named rule, type 4, sized zero both ways. Its hash is the name's hash plus one, and equality is
 * the inherited class-and-name check.
 */
package app.layout;

import app.style.FormatResolver;

public class EmptySize extends NamedSize {

    public EmptySize() {
        
    }

    public EmptySize(String name) {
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

    @Override
    public int hashCode() {
        return name.hashCode() + 1;
    }

    
    
}
