/*
 * Named rule, type 19, sized zero both ways, whose hash is the name's hash plus two.
 */
package app.layout;

import app.style.FormatResolver;

public class SpacerSize extends NamedSize {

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
        return name.hashCode() + 2;
    }

    
    
}
