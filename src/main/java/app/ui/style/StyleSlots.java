/*
 * Package-private holder pairing a canvas renderer with an executable content item.
 */
package app.ui.style;

import app.proto.Executable;
import app.ui.widget2.CanvasWidget;

class StyleSlots {
    CanvasWidget renderer;
    Executable content;
}
