/*
 * Named rule, type 10, with zero minimum and maximum.
 */
package app.layout;

import app.style.FormatResolver;

public class NoneSize extends NamedSize {

    @Override
    public int minSize(FormatResolver style) {
        return 0;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 0;
    }

}
