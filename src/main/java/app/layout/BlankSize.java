/*
 * Named size rule, read and written as type 8, whose minimum and maximum are both zero whatever
 * the style.
 */
package app.layout;

import app.style.FormatResolver;

public class BlankSize extends NamedSize {

    public BlankSize() {

    }

    public BlankSize(String name) {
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
