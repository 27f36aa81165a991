/*
 * Carries a message-like record of two int codes and a value. It can be tied to a GameMain view,
 * whose screen canvas and screenWidth/screenHeight it adjusts. The size-changing methods first
 * capture a PositionUndo and then change the view's size, so running the returned undo puts the
 * old size back. createScroller translates and pushes a clip on the view's canvas and returns a
 * ScrollUndo that pops the clip and restores the travel. Only code, type and value are serialized,
 * in that order.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.value.IntValue;
import app.game.GameMain;
import app.history.CommandHistory;
import app.serial.Widget;
import app.ui.widget2.ScrollPane;
import errorlog.ErrorFile;
import java.io.IOException;

public class Element2 implements Persistable {

    public static EventListener defaultView;

    public static EventListener rootListener = null;

    public  ScrollPane layout;
    public  CommandHistory styleSet;
    public  app.ui.widget2.PageTransition transition = null;
    public  int tag       = 0;
    public  Object value     = null;
    public  Object key       = null;   // Не записывается в поток. Вычисляется.
    public  EventListener parent    = null;
    public  GameMain view      = null;
    public  int code;
    public  int type;

    public Element2() {
    }

    public Element2(int pStreamNo, int pCommand, Object pType) {
        code = pStreamNo;
        type = pCommand;
        value = pType;
    }


    public Element2(GameMain pAuxwin, int pStreamNo, int pCommand, Object pType) {

        view = pAuxwin;
        // The view is also stored as the parent, which requires GameMain to be an EventListener.
        parent = pAuxwin;

        type = pCommand;
        value = pType;
        code = pStreamNo;
    }


    public Element2(Element2 w, int pStreamNo, int pCommand, Object pType) {
        // Only the parent is copied from w; w's view, value and codes are not taken.
        parent = w.parent;
        code = pStreamNo;
        type = pCommand;
        value = pType;
    }

    public Element2(EventListener pParent, int pStreamNo, int pCommand, Object pType) {
        parent = pParent;
        code = pStreamNo;
        type = pCommand;
        value = pType;
    }

    public Element2(VersionedReader pStream) throws IOException {
        readFields(pStream);
    }



    /**
     * @return int
     */
    public int getAvailableWidth() {
        // Gives the pointer X relative to the view. With a canvas travel of 20, a pointer at 100
        // gives 80; without a view, the raw pointer value is returned.
        return (view == null) ? GameMain.pointerX : GameMain.pointerX - view.screen.getTravelX();
    }


    public PositionUndo moveBy(int pX, int pY) {
        // The undo is created before the change, so it records the old size.
        PositionUndo cUndo = new PositionUndo(this);
        try {
            // A null view is caught and logged, and the IntValue below is still updated.
            view.screenWidth = pX;
            view.screenHeight = pY;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        // For ACTION_ALL entries, the IntValue mirrors the view width; PositionUndo checks this
        // value and restores it.
        if ((type == ActionCodes.ACTION_ALL) && (value instanceof IntValue)) {
            ((IntValue) value).value = pX;
        }

        return cUndo;
    }

    /**
     * @param pClip Widget
     * @return ScrollUndo
     */
    public ScrollUndo createScroller(Widget pClip) {
        ScrollUndo cUndo;
        // Without a view or canvas, no translation or clip is applied and null is returned, so
        // callers must check before running the undo.
        if ((view == null) || (view.screen == null)) {
            cUndo = null;
        } else {
            // ScrollUndo records the canvas travel before translate is called, so running it
            // returns to that position after popping the clip.
            cUndo = new ScrollUndo(this);
            if (view != null) {
                view.screen.translate(pClip.left2, pClip.top2);
                // The clip sits at 0,0 in the translated coordinates and covers the widget's width
                // and height.
                view.screen.pushClip(0, 0, pClip.getWidth(), pClip.getHeight());
            }
        }

        return cUndo;
    }

    public void resizeBy(int dx, int dy, int p3, int p4) {
        if ((view != null) && (view.screen != null)) {
            view.screen.translate(dx, dy);
            // The canvas is translated by dx,dy while p3 and p4 are subtracted from the stored
            // size; no undo is returned.
            view.screenWidth -= p3;
            view.screenHeight -= p4;
        }
    }


    public void writeHeader(VersionedWriter o) throws IOException {
        o.writeInt(code);
        o.writeInt(type);
        ObjectCodec.write(o, (Persistable) value);
    }

    /**
     * @return int
     */
    public int getAvailableHeight() {
        return (view == null) ? GameMain.pointerY : GameMain.pointerY - view.screen.getTravelY();
    }


    public PositionUndo scaleBy(int pRate, int p2) {
        PositionUndo lUndo = new PositionUndo(this);
        try {
            // The rates are percentages applied with integer division: width 250 at rate 40
            // becomes 100, and 3 at rate 50 becomes 1.
            view.screenWidth = (view.screenWidth * pRate) / 100;
            view.screenHeight = (view.screenHeight * p2) / 100;

            if ((type == ActionCodes.ACTION_ALL) && (value instanceof IntValue)) {
                ((IntValue) value).value = view.screenWidth;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        return lUndo;
    }

    public int getX() {
        return view.screen.getTravelX();
    }


    @Override
    public void readFields(VersionedReader i) throws IOException {
        code = i.readInt();
        type = i.readInt();
        value = ObjectCodec.read(i);
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        writeHeader(o);
    }

    public int getY() {
        return view.screen.getTravelY();
    }

    /**
     * @param left int
     * @param top int
     */
    public void setPosition(int left, int top) {
        if ((view != null) && (view.screen != null)) {
            view.screen.translate(left, top);
        }
    }

    public int getOffsetY() {
        return getY();
    }

    public static EventListener defaultTarget;

    /**
     * Receives the messages a script addresses to 'T': the text widget that last took a press.
     */
    public static EventListener nullTarget;

    /**
     * @return ClipCanvas
     */
    public ClipCanvas getView() {
        // Without a view, value is cast to ClipCanvas, which throws ClassCastException if value
        // holds anything else.
        return (view != null) ? view.screen : (ClipCanvas) value;
    }

    /**
     * @return PositionUndo
     */
    public PositionUndo shrinkBy(int y, int p2) {
        PositionUndo cUndo = new PositionUndo(this);

        try {
            view.screenWidth -= y;
            view.screenHeight -= p2;

            if ((type == ActionCodes.ACTION_ALL) && (value instanceof IntValue)) {
                ((IntValue) value).value = view.screenWidth;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        return cUndo;
    }




    /**
     * @return String
     */
    @Override
    public String toString() {
        String text = "";

        if (key != null) {
            text += key.toString() + "=";
        } else {
            text += "...=";
        }

        // The result has the shape key=CODE.TYPE(value), with ... in place of a null key.
        text += ActionCodes.decode(code) + "." + ActionCodes.decode(type) + "(";
        if (value != null) {
            text += value.toString();
        }

        text += ")";
        return text;
    }
}
