/*
 * Holds one child group of a GroupContainer with its fractional placement and stretch flags; the
 * full constructor rejects a null group and any fraction outside 0 to 1, and the shorter ones
 * default to the top-left corner with no stretching.
 */
package app.ui.widget2;

public class GroupSlot {
    PGroup group;
    final float fracX, fracY;
    boolean stretchX=false, stretchY=false;

    public GroupSlot(PGroup group) {
        this(group, 0, 0);
    }

    public GroupSlot(PGroup group, float fracX, float fracY) {
        this(group, fracX, fracY, false, false);
    }

    public GroupSlot(PGroup group, float fracX, float fracY, boolean stretchX, boolean stretchY) {
        this.group = group;
        this.fracX = fracX;
        this.fracY = fracY;
        this.stretchX = stretchX;
        this.stretchY = stretchY;
        if (group==null) throw new RuntimeException("group==null");
        if (fracX<0||fracX>1) throw new RuntimeException("x="+fracX);
        if (fracY<0||fracY>1) throw new RuntimeException("y="+fracY);
    }
}
