/*
 * Declares a callback taking three widgets; BaseWidget keeps one as its controller.
 */
package app.ui.widget2;

import app.serial.Widget;

public interface ValueListener {
    void onValueChanged(Widget viewGroup, Widget source, Widget data);
}
