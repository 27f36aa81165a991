/*
 * Adds only a public delegate slot, null by default, to NamedWidget; the style goes unchanged to
 * the superclass constructor.
 */
package app.ui;

import app.event.EventListener;
import app.format.Style;
import app.serial.NamedWidget;

/**
 * Named widget that shows content (an image or a page) at its layout place. The delegate, when
 * set, gets the events addressed to the widget's name.
 */
public abstract class ContentWidget extends NamedWidget {

    public EventListener delegate = null;

    public ContentWidget(Style style) {
        super(style);
    }
}
