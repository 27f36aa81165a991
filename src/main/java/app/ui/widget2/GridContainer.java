/*
 * Lays out child widgets in a fixed grid of columns by rows and passes events down to them. A
 * layout event (ACTION_ALL) sizes the grid from its alignment and divides it into equal slots. It
 * shrinks the view's screen size so each child lays out inside one slot, then centres each child
 * in its slot. Every other event is shifted into the grid's coordinates and then into each
 * child's, and the shifts are undone afterwards. readFields validates the dimensions that the
 * layout divides by, and writeFields emits the same field order.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GridContainer extends NamedWidget {
	/**
	 * Set only by readFields, which rejects values of zero or below, so the divisions in
	 * handleEvent cannot divide by zero.
	 */
	int columns, rows;

	/**
	 * Target width-to-height ratio for each child's layout area; zero means a child may use its
	 * whole slot.
	 */
	float spacing;

	/**
	 * Children in row-major order: index i sits in column i % columns and row i / columns, so with
	 * 3 columns index 4 lands at column 1, row 1.
	 */
	Widget[] cells;

	public GridContainer(Style cFontAndColor) {
		super(cFontAndColor);
	}

	@Override
	public void handleEvent(Element2 e) {
		super.handleEvent(e);

		int destinationWidth;
		int destinationHeight;

		if(e.type == ActionCodes.ACTION_ALL) {
			width3 = alignedWidthOf(e);
			height4 = alignedHeightOf(e);

			// Integer division drops the remainder, so with a width of 305 and 3 columns each slot
			// is 101 wide and 2 pixels go unused.
			int columnWidth = width3 / columns;
			int rowHeight = height4 / rows;
			final int originalClipWidth;
			final int originalClipHeight;
			if (spacing == 0) {
				destinationWidth = columnWidth;
				destinationHeight = rowHeight;
			} else if ((int) ((float) rowHeight * spacing) > columnWidth) {
				destinationWidth = columnWidth;
				destinationHeight = (int) ((float) columnWidth * (1.0f / spacing));
			} else {
				destinationWidth = (int) ((float) rowHeight * spacing);
				destinationHeight = rowHeight;
			}
			// The view's screen size is what children measure against, so it is swapped for the
			// slot-sized area and restored in the finally block even if a child throws.
			originalClipWidth = e.view.screenWidth;
			originalClipHeight = e.view.screenHeight;
			e.view.screenWidth = destinationWidth;
			e.view.screenHeight = destinationHeight;
			try {
				for (int i = 0; i < cells.length; i++) {
					// The child must handle the layout event first so that getWidth and getHeight
					// below return its new size.
					cells[i].handleEvent(e);
					// Centres the child. If the child is wider than its slot, the negative
					// remainder pushes it left of the slot's edge.
					cells[i].left2 = (i % columns) * columnWidth + (columnWidth - cells[i].getWidth()) / 2;
					cells[i].top2 = (i / columns) * rowHeight + (rowHeight - cells[i].getHeight()) / 2;
				}
			} finally {
				e.view.screenWidth = originalClipWidth;
				e.view.screenHeight = originalClipHeight;
			}
			return;
		}
		// Moves the event into this grid's coordinate space; the matching negative offset in the
		// outer finally undoes it on every exit path.
		e.setPosition(left2, top2);
		try {
			// For this event code, the getAvailableWidth and getAvailableHeight values are used as
			// a point. Only the cells whose bounds contain that point, edges included, get the
			// event, and overlapping cells all receive it.
			if (e.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
				int x = e.getAvailableWidth();
				int y = e.getAvailableHeight();
				for (int i = 0; i < cells.length; i++) {
					if (!(cells[i].getX() <=  x  && x <=  cells[i].getX() + cells[i].getWidth()  && cells[i].getY() <=  y  && y <=  cells[i].getY() + cells[i].getHeight()))
						continue;
					e.setPosition(cells[i].getX(), cells[i].getY());
					try {
						cells[i].handleEvent(e);
					} finally {
						e.setPosition(-cells[i].getX(), -cells[i].getY());
					}
				}
				return;
			}
			// Any other event goes to every cell in order, each wrapped in its own offset and
			// undo.
			for (int i = 0; i < cells.length; i++) {
				e.setPosition(cells[i].getX(), cells[i].getY());
				try {
					cells[i].handleEvent(e);
				} finally {
					e.setPosition(-cells[i].getX(), -cells[i].getY());
				}
			}
		} finally {
			e.setPosition(-left2, -top2);
		}
	}

	@Override
	public void readFields(VersionedReader buffer) throws IOException {
		super.readFields(buffer);
		columns = buffer.readInt();
		rows = buffer.readInt();
		// Rejected here so that the layout never divides by a zero or negative count.
		if (columns <= 0 || rows <= 0) {
			throw new IOException("Invalid grid dimensions: " + columns + "x" + rows);
		}
		spacing = buffer.readFloat();
		int count = buffer.readInt();
		if (count < 0) {
			throw new IOException("Invalid cell count: " + count);
		}
		List<Widget> readCells = new ArrayList<Widget>();
		// Each cell is preceded by a variable-length font index, which is resolved through the
		// reader and handed to readOrDefault along with the stream.
		for (int i = 0; i < count; i++) {
			readCells.add(ObjectSerializer.readOrDefault(buffer,
					buffer.getFont(buffer.readVarInt())));
		}
		cells = readCells.toArray(new Widget[readCells.size()]);
	}

	@Override
	public void writeFields(VersionedWriter buffer) throws IOException {
		super.writeFields(buffer);
		buffer.writeInt(columns);
		buffer.writeInt(rows);
		buffer.writeFloat(spacing);
		buffer.writeInt(cells.length);
		for (int i = 0; i < cells.length; i++) {
			// Mirrors readFields: the font index of each cell's style comes first, then the cell
			// itself. Every cell must be non-null because its container is read here.
			buffer.writeVarInt(buffer.addFont(cells[i].container));
			ObjectSerializer.write(buffer, cells[i]);
		}
	}
}
