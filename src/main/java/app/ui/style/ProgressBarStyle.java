/*
 * A style widget that lays out three child widgets in a TriPaneRowLayout and also acts as that
 * layout's value listener. On layout events it sizes itself from the layout and places a shared
 * overlay bar one third of the way across. On paint it may draw a background preset, then paints
 * the layout, plus the overlay when showOverlay is set. Every other event goes only to the layout.
 */
package app.ui.style;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.layout.GridSize;
import app.layout.PresetSize;
import app.ui.widget.ProgressBar;
import app.ui.widget.ToggleWidget;
import app.serial.Widget;
import app.ui.widget2.PGroup;
import app.ui.widget2.TriPaneRowLayout;
import app.ui.widget2.ValueListener;

import java.io.IOException;

public class ProgressBarStyle extends ComponentStyle implements ValueListener
{
    /**
     * One ProgressBar shared by every instance, so its position is whatever the last style to
     * handle a layout event set.
     */
    static ProgressBar sharedImages = new ProgressBar(true);
    static {
        // Frame and fill images use the grid sizes given here; the numbers are passed through
        // unchanged.
        sharedImages.image = new GridSize("Style/ProgressBar/a0.png",0,3,3,3,3);
        sharedImages.fillImage = new GridSize("Style/ProgressBar/a1.png",0,1,1,1,1);
    }
    public boolean showOverlay=false;

    private final TriPaneRowLayout layout;

    public ProgressBarStyle()
    {
        layout = new TriPaneRowLayout();
        // Registering this object as controller lets the layout call onValueChanged with its
        // widgets.
        layout.setController(this);
    }

    public ProgressBarStyle(Widget a,
                            Widget b,
                            Widget c)
    {
        layout = new TriPaneRowLayout(a,b,c);
        layout.setController(this);
    }


    /**
     * Each ToggleWidget among the three gets the same normal, pressed and hover presets. A third
     * widget that is a PGroup is instead given bounds at (2,2) with zero size. Every call also
     * sets the global GameMain.stateCode to 20.
     */
    public void onValueChanged(Widget v1, Widget v2, Widget v3) {
        if(v1 instanceof ToggleWidget) {
            ((ToggleWidget)v1).normalImage = PresetSize.preset72;
            ((ToggleWidget)v1).pressedImage = PresetSize.preset73;
            ((ToggleWidget)v1).hoverImage = PresetSize.preset74;
        }
        if(v2 instanceof ToggleWidget) {
            ((ToggleWidget)v2).normalImage = PresetSize.preset72;
            ((ToggleWidget)v2).pressedImage = PresetSize.preset73;
            ((ToggleWidget)v2).hoverImage = PresetSize.preset74;
        }
        if(v3 instanceof ToggleWidget) {
            ((ToggleWidget)v3).normalImage = PresetSize.preset72;
            ((ToggleWidget)v3).pressedImage = PresetSize.preset73;
            ((ToggleWidget)v3).hoverImage = PresetSize.preset74;
        }
        if(v3 instanceof PGroup) {
            ((PGroup)v3).setBounds(2,2,0,0);
        }
        GameMain.stateCode = 20;
    }

    public int getTertiary() {
        return layout.getRightWidth();
    }

    public void handleEvent(Element2 parent)
    {
        parent.setPosition(left2,top2);
        try {
            attach(parent);
            if(parent.type==ActionCodes.ACTION_ALL)
            {
                // The layout is reset to the local origin before measuring, because the style's
                // own offset was already applied by setPosition.
                layout.left2 = 0;
                layout.top2 = 0;

                layout.handleEvent(parent);

                width3 = layout.width3;
                height4 = layout.height4;

                // Temporarily shifts the event by a third of the width and the full height while
                // the overlay handles it; the returned Runnable undoes the shift in finally.
                Runnable r = parent.moveBy(width3/3,height4);
                try {
                    sharedImages.handleEvent(parent);
                } finally {
                    r.run();
                }
                // Example: width 90 and height 20 with an overlay 10 high put it at x=30,
                // y=(20-10)/2+1=6.
                sharedImages.left2 = width3/3;
                sharedImages.top2 = (height4-sharedImages.height4)/2+1;
            }
            else if(parent.type==ActionCodes.ACTION_PAINT)
            {
                // A hidden but focusable style draws preset 33 when the screen reports a positive
                // travel Y, and preset 31 otherwise, before the layout paints over it.
                if(!visible && focusable)
                {
                    if(parent.view.screen.getTravelY()>0) parent.view.screen.drawElementIn(PresetSize.preset33,this);
                    else parent.view.screen.drawElementIn(PresetSize.preset31,this);
                }

                layout.handleEvent(parent);
                if(showOverlay) {
                    sharedImages.handleEvent(parent);
                }
            } else layout.handleEvent(parent);
        } finally {
            // Restores the coordinate shift even if a child throws.
            parent.setPosition(-left2,-top2);
        }
    }


    public int getSmileyOverride() {
        return layout.getLimit();
    }

    public void readFields(VersionedReader in) throws IOException
    {
        super.readFields(in);
        layout.readFields(in);
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        super.writeFields(out);
        layout.writeFields(out);
    }

    public boolean isVisible() {
        // True when the layout's isVisible returns any non-null object.
        return layout.isVisible()!=null;
    }

    /**
     * Switches the layout into compact mode and returns nothing.
     */
    public void getLimit() {
        layout.compact = true;
    }

    public String toString()
    {
        return "CLASS{72}";
    }
}
