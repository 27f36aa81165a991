/*
 * Keeps two lists read from the stream, a header of values and a list of rows, and offers typed
 * reads over them to the concrete scene. A VALUE event rebuilds the row list with one row
 * replaced, growing it when the index lies past the end, and then reports the index through
 * setLimit. Both lists are read and written after BaseScene's fields, in the same order.
 */
package Platform.map;

import app.event.ActionCodes;
import app.expr.eval.Persistable;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.ValueList;
import app.format.StandardFormat;
import app.proto.ScriptBlock;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

/**
 * A battle layer built from the table the server sends: a header of values (level id, sizes,
 * ids, menus) and rows (the tent slots, the units, the queued hunt nodes), each row a list of
 * values. A VALUE event carrying [index, row] replaces one row and hands the index to the scene.
 */
public abstract class SceneData extends BaseScene {

	/**
	 * The header; the getCount, getInt and getObject methods read it by position.
	 */
	protected ValueList values = new ValueList();
	/**
	 * Each element is itself a ValueList, or null for an empty slot.
	 */
	protected ValueList rows = new ValueList();

	public SceneData() {
		super(StandardFormat.PRESET_1);
	}

	/** Passes the index of a changed row on to the scene. */
	abstract void setLimit(int key);

	public int getCount() {
		return values.size();
	}

	public int getInt(int index) {
		return values.getIntValue(index);
	}

	public Persistable getObject(int index) {
		return values.get(index);
	}

	public int getRowCount() {
		return rows.size();
	}

	private ValueList getRow(int row) {
		return (ValueList) rows.get(row);
	}

	/** @return 1 when the row holds values, 0 for an empty slot */
	public int getSlotFlag(int row) {
		// A null row and a row of zero values both count as empty; getEntry relies on this to
		// return null for either.
		return getRow(row) != null && getRow(row).size() > 0 ? 1 : 0;
	}

	public int getValueCount(int row) {
		return getRow(row) == null ? 0 : getRow(row).size();
	}

	public int getIntAt(int row, int column) {
		// Assumes the row is present; callers learn that from getSlotFlag or getValueCount.
		return getRow(row).getIntValue(column);
	}

	public Persistable getObjectAt(int row, int column) {
		return getRow(row).get(column);
	}

	/** @return the row's int values, or null for an empty row */
	public Object[] getEntry(int row) {
		if (getSlotFlag(row) == 0) {
			return null;
		}
		Object[] entry = new Object[getValueCount(row)];
		for (int i = 0; i < entry.length; i++) {
			// Boxes each column's int in turn, so a row holding 3 and 7 gives {3, 7}.
			entry[i] = Integer.valueOf(getIntAt(row, i));
		}
		return entry;
	}

	/** Runs the script that the row holds in the given column. */
	public void setSlotMode(int row, int column) {
		Persistable block = getObjectAt(row, column);
		// Cells holding anything other than a script are ignored; a script receives a click
		// addressed to itself.
		if (block instanceof ScriptBlock) {
			((ScriptBlock) block).handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_MCLICK, null));
		}
	}

	@Override
	public void handleEvent(Element2 event) {
		super.handleEvent(event);
		if (event.type == ActionCodes.ACTION_VALUE && event.value instanceof ValueList) {
			ValueList change = (ValueList) event.value;
			int index = change.getIntValue(0);
			ValueList changed = new ValueList();
			// With 4 rows and index 1, the new list has the same 4 rows with row 1 taken from
			// change.get(1); with index 6 it becomes 7 long.
			for (int i = 0; i < Math.max(rows.size(), index + 1); i++) {
				changed.add(i == index ? change.get(1) : rows.get(i));
			}
			rows = changed;
			// Called only after rows has been replaced, so the scene reads the new row when it is
			// told the index.
			setLimit(index);
		}
	}

	@Override
	public void readFields(VersionedReader reader) throws IOException {
		super.readFields(reader);
		// Read after alternateCode, header first; writeFields writes the two lists in this same
		// order.
		values = (ValueList) ObjectCodec.read(reader);
		rows = (ValueList) ObjectCodec.read(reader);
	}

	@Override
	public void writeFields(VersionedWriter writer) throws IOException {
		super.writeFields(writer);
		ObjectCodec.write(writer, values);
		ObjectCodec.write(writer, rows);
	}
}
