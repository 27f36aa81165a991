/*
 * Named rule, type 20, whose sizes are zero and whose hash is the name's hash plus two.
 */
package app.layout;

import app.style.FormatResolver;

public class FillerSize extends NamedSize {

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
