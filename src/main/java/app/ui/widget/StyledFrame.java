/*
 * Adds no behaviour to PGroup and only passes the style on, so it differs from PGroup in its class
 * alone.
 */
package app.ui.widget;

import app.format.Style;
import app.ui.widget2.PGroup;

/**
 * Group of type 32: a PGroup framed and laid out by its style, like the other PGroup kinds that
 * ObjectSerializer numbers before PGroup itself.
 */
public class StyledFrame extends PGroup {

    public StyledFrame(Style style) {
        super(style);
    }
}
