/*
 * Base for layouts that position a ViewList inside a group, with a one-byte tag format for
 * persistence. readLayout maps tags 0, 1 and 2 to TextLayout, RowLayout and ColumnLayout and
 * rejects any other tag. writeTo writes the matching tag before the subclass fields.
 */
package app.ui.layout;

import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.views.ViewList;
import app.serial.AlignedWidget;

import java.io.IOException;

public abstract class Layout {
	/**
	 * Floors applied to width and height at the end of each subclass's layout.
	 */
	int minWidth = 0;
	int minHeight = 0;
	/**
	 * Size computed by the last layout call.
	 */
	int width = 0;
	int height = 0;
	protected boolean wrap = true;

	public static Layout readLayout(VersionedReader in) throws IOException {
		Layout layout = null;
		byte value = in.readByte();
		switch (value) {
		case 0:
			layout = new TextLayout();
			break;
		case 1:
			layout = new RowLayout(in);
			break;
		case 2:
			layout = new ColumnLayout(in);
			break;
		default:
			throw new CodecException("AligmentN=" + ((int) value));
		}
		return layout;
	}

	public int getWidth() {
		return width;
	}

	public void setMinSize(int minWidth, int minHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
	}

	public abstract void layout(ViewList vector, AlignedWidget group,
                                Element2 cRC, int dW, int dH, byte viewmode, boolean doit);

	public void writeTo(VersionedWriter out) throws IOException {
		if(this instanceof TextLayout){
			out.writeByte(0);
		}else if(this instanceof RowLayout){
			out.writeByte(1);
		}else if(this instanceof ColumnLayout){
			out.writeByte(2);
		}else{
			// Only the three known subclasses have a tag; any other type throws here before
			// anything is written.
			throw new NullPointerException();
		}
		this.writeFields(out);
	}

	public void setWrap(boolean req) {
		wrap = req;
	}

	public int getHeight() {
		return height;
	}

	public abstract void writeFields(VersionedWriter out) throws IOException;
}
