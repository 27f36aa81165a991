/*
 * Draws a single string of text stretched across the width its alignment provides. On layout its
 * height is at least the style's top padding plus one line plus bottom padding. Serialization adds
 * the string after the superclass fields.
 */
package app.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.format.SimpleFormat;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.AlignedWidget;

import java.io.IOException;

public class TextField extends AlignedWidget implements Persistable, EventListener {
    private String content;

    public TextField() {
        this(StandardFormat.PRESET_1);
    }

    public TextField(Style cFontAndColor) {
        super(cFontAndColor);
        // Set at construction, so the aligned width fills the available horizontal space unless it
        // is changed later.
        fillHorizontal();
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);
        // With no content, both painting and layout are skipped, and the size keeps whatever
        // values it already had.
        if (content != null) {
            if (e.type == ActionCodes.ACTION_PAINT && e.value instanceof ClipCanvas) {
                ClipCanvas g = e.getView();
                g.setTarget(container);
                // The current layout width is passed along with the text and position.
                g.drawTextAt(content, left2, top2, width3);
            } else if (e.type == ActionCodes.ACTION_ALL && e.view != null) {
                SimpleFormat cSF = container.resolve(e.view.screen.resolver);
                width3 = alignedWidthOf(e);
                // Padding comes from the style resolved against the screen. For example, a top of
                // 2, a line height of 14 and a bottom of 2 give a minimum of 18.
                int minHeight = cSF.top + ClipCanvas.getLineHeight(container)
                        + cSF.bottom;
                if (isVerticalStart())
                    height4 = minHeight;
                else {
                    // The aligned height is used but never drops below the minimum; an aligned
                    // height of 12 with that style becomes 18.
                    height4 = alignedHeightOf(e);
                    if (height4 < minHeight)
                        height4 = minHeight;
                }
            }
        }
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        super.readFields(buffer);
        content = buffer.readString();
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        super.writeFields(buffer);
        buffer.writeString(content);
    }
}
