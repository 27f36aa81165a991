/*
 * Lays out a row of child widgets between a header and a footer. An add event under this widget's
 * nameCode puts a new child at the front, trims the list to visibleCount and slides the newcomer
 * in over later paints. Events run inside a scroller from createScroller, undone in finally.
 */
package app.ui.widget;

import static app.event.ActionCodes.*;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.eval.ScrollUndo;
import app.format.Style;
import app.game.GameMain;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SwipeContainer extends NamedWidget {
	public SwipeContainer(Style f1) {
		super(f1);
	}

	List children = new ArrayList();
	Widget header, footer;
	int visibleCount;

	float scrollProgress = 1.0f;

	@Override
	public void handleEvent(Element2 e1) {
		if (e1.type == ACTION_PAINT) {
			// ease the newest child into place
			if (scrollProgress < 1) {
				// Each paint closes 1/11 of the gap to 1: from 0 it goes 0.091, 0.174 and so on,
				// snapping to 1 above 0.9999.
				scrollProgress = (scrollProgress * 10 + 1) / 11;
				if (scrollProgress > 0.9999) {
					scrollProgress = 1;
				}
			}
		}
		super.handleEvent(e1);
		ScrollUndo f5 = e1.createScroller(this);
		try {
			if (e1.code == nameCode && e1.type == ACTION_ADD) {
				this.children.add(0, (Widget) e1.value);
				// With visibleCount 0 even the new child is removed.
				while (this.children.size() > visibleCount) {
					children.remove(children.size() - 1);
				}
				scrollProgress = 0;
				GameMain.stateCode = 2763482;
			}
			if (e1.type == ACTION_ALL) {
				header.handleEvent(e1);
				footer.handleEvent(e1);
				this.width3 = super.alignedWidthOf(e1);

				// Height is the tallest child; the footer is right-aligned to the computed width.
				height4 = 0;
				for (int i1 = 0; i1 < children.size(); i1++) {

					Widget f2 = (Widget) children.get(i1);
					f2.handleEvent(e1);
					height4 = Math.max(height4, f2.getHeight());
				}
				footer.left2 = width3 - footer.getWidth();
			} else {
				int i2 = header.getWidth();
				for (int i1 = 0; i1 < children.size(); i1++) {

					Widget f2 = (Widget) children.get(i1);
					if (i1 == 0) {
						// The first child starts left of the header edge by its unrevealed width,
						// e.g. 40 px for a 50 px child at progress 0.2.
						i2 -= f2.getWidth() * (1 - scrollProgress);
					} else {
						// Later children follow end to end from the previous child's position.
						i2 += ((Widget) children.get(i1 - 1)).getWidth();
					}
					e1.setPosition(i2, 0);
					try {

						f2.handleEvent(e1);
					} finally {
						e1.setPosition(-i2, 0);
					}
				}
				header.handleEvent(e1);
				footer.handleEvent(e1);
			}

		} finally {
			if (f5 != null)
				f5.run();
		}
		if (e1.type == ACTION_MMOVI) {
			e1.key = INT_TWO;
		}
	}

	@Override
	public void readFields(VersionedReader c1) throws IOException {
		super.readFields(c1);
		// Header, footer and each child are preceded by a font index; the child count is an int,
		// and visibleCount comes last.
		this.header = ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt()));
		this.footer = ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt()));
		int len = c1.readInt();
		children.clear();
		for (int i = 0; i < len; i++) {
			children.add(ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt())));
		}
		visibleCount = c1.readInt();
	}

	@Override
	public void writeFields(VersionedWriter f1) throws IOException {
		super.writeFields(f1);
		f1.writeVarInt(f1.addFont(header.container));
		ObjectSerializer.write(f1, header);

		f1.writeVarInt(f1.addFont(footer.container));
		ObjectSerializer.write(f1, footer);
		f1.writeInt(children.size());
		for (int i = 0; i < children.size(); i++) {

			Widget s2 = (Widget) children.get(i);

			f1.writeVarInt(f1.addFont(s2.container));
			ObjectSerializer.write(f1, s2);
		}
		f1.writeInt(visibleCount);
	}
}
