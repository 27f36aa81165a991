/*
 * Abstract widget with three widget slots. The slots can be set directly or through an event
 * addressed to the widget itself, and the event reports them back. handleEvent picks the slot by
 * event type and stores the event value when it is a Widget. It then puts the slot's current
 * contents into the event key.
 */
package app.ui.widget2;

import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.format.Style;
import app.serial.AlignedWidget;
import app.serial.Widget;

public abstract class BaseWidget extends AlignedWidget {

    protected Widget primary = null;
    protected Widget secondary = null;
    protected Widget tertiary = null;

    public byte layoutMode = 1;

    protected ValueListener controller;

    public void setPrimary(Widget widget){
        primary = widget;
    }

    public void setController(ValueListener controller) {
        this.controller = controller;
    }

    public void setSecondary(Widget widget) {
        secondary = widget;
    }

    public BaseWidget(Style style) {
        super(style);
    }

    public Widget getSmileyOverride() {
        return primary;
    }

    /**
     * Only events coded ACTION_UNDERSCORE_THIS are handled, and others are not passed to the
     * superclass here. The key is filled even when the value was not a Widget, returning the slot
     * unchanged.
     */
    @Override
    public void handleEvent(Element2 element2) {
        if (element2.code == ActionCodes.ACTION_UNDERSCORE_THIS) {
            if (element2.type == ActionCodes.ACTION_VALUE0) {
                if (element2.value instanceof Widget) {
                    setPrimary((Widget) element2.value);
                }
                element2.key = getSmileyOverride();
            } else if (element2.type == ActionCodes.ACTION_VALUE1) {
                if (element2.value instanceof Widget) {
                    setSecondary((Widget) element2.value);
                }
                element2.key = isEnabled();
            } else if (element2.type == ActionCodes.ACTION_VALUE2) {
                if (element2.value instanceof Widget) {
                    setTertiary((Widget) element2.value);
                }
                element2.key = isVisible();
            }
        }

    }

    public void setTertiary(Widget widget) {
        tertiary = widget;
    }

    /**
     * Returns the secondary slot, the same widget handleEvent reports for ACTION_VALUE1.
     */
    public Widget isEnabled() {
        return secondary;
    }

    public Widget isVisible() {
        return tertiary;
    }
}
