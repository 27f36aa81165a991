/*
 * Abstract window widget that adds to WidgetBase the alignment flags, a mode, a minimum size, a
 * style index and visibility. Each event first applies the style texture for styleIndex, then the
 * base handling, then align or mode requests addressed to this name code or
 * ACTION_UNDERSCORE_THIS. From stream version 24, serialization packs flags, mode and a style
 * marker into one byte.
 */
package app.view;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.StringValue;
import app.game.GameMain;

import java.io.IOException;

/**
 * Widget class (window)
 *
 */
public abstract class Widget extends WidgetBase {

	public int flagN=0;
	public byte mode = 2;
	public byte flags = 0;	
	public int minWidth = 0;
	public int minHeight = 0;
	public abstract app.serial.Widget getLeft();
	public abstract app.serial.Widget getRight2();

	protected int contentHeight = 0;
	protected int height2 = 0;
	public int styleIndex = 0;
	private boolean visible = true;

	public int getHeight2(){
		return height2;
	}
	public boolean isVisible2(){
		return visible;
	}

	public abstract void arrange();

	public abstract void relayout();

	public abstract boolean isFocusable();

	public abstract boolean isEnabled2();

	
	public abstract float getScale();

	public int getContentHeight(){
		return contentHeight;
	}
	
	@Override
	public void handleEvent(Element2 request){
		// set the style parameter
		if (request.view != null) {
			request.view.screen.setTexture(GameMain.instance.sessionTimer.getStyle(styleIndex),styleIndex);
		}
		super.handleEvent(request);
		// examine the event
		if (request.code==this.nameCode || request.code==ActionCodes.ACTION_UNDERSCORE_THIS){
			if (request.type==ActionCodes.ACTION_ALIGN){
				if (request.value instanceof StringValue){
					// align
					String align = ((StringValue)request.value).value;
					// Needs at least two characters. Bits 0-1 hold the horizontal choice (1 left,
					// 2 right, 3 centre) and bits 2-3 the vertical one (4 top, 8 bottom, 12
					// centre); other letters leave the bits clear, so "cb" gives 3|8 = 11.
					flags = 0;
					// LeftCenterRight
					switch (align.charAt(0)){
					case 'l': case 'L':
						flags |= 1; break;
					case 'c': case 'C':
						flags |= 3; break;
					case 'r': case 'R':
						flags |= 2;
					}
					// topCenterBottom
					switch (align.charAt(1)){
					case 't': case 'T':
						flags |= 4; break;
					case 'c': case 'C':
						flags |= 12; break;
					case 'b': case 'B':
						flags |= 8;
					}
				}
			}
			else if (request.type==ActionCodes.ACTION_LOSFOC && request.value instanceof ByteValue){
				mode = ((ByteValue)request.value).value;
				// A mode request is clamped into 0..2.
				if (mode < 0) mode=0;
				if (mode > 2) mode=2;
			}
		}
	}
	
	@Override
	public void readFields(VersionedReader s) throws IOException {
		super.readFields(s);
		if (s.version >= 24) {
			// The low four bits are flags, bits 4-5 are mode, and bit 6 means a style index int
			// follows: 91 gives flags 11, mode 1 and an int read.
			byte b = s.readByte();
			flags = (byte) (b&15);
			mode  = (byte) (b>>4&3);
			if ((b>>6)>0) {
				styleIndex = s.readInt();
			}
		}
		else {
			flags = (byte) s.readInt();
			mode = s.readByte();
		}
		if (s.version>=34) {
			minWidth = s.readInt();
			minHeight = s.readInt();
		}
		if (s.version>=48) {
			visible = s.readBoolean();
		}
	}
	@Override
	public void writeFields(VersionedWriter s) throws IOException {
		super.writeFields(s);
		if (s.version >= 24) {
			if (styleIndex != 0) {
				// Mirrors readFields: the 64 bit tells the reader a style index follows, so style
				// 5, mode 1 and flags 11 write 91 and then 5.
				s.writeByte(64 | mode<<4 | flags);
				s.writeInt(styleIndex);
			}
			else {
				s.writeByte(mode<<4 | flags);
			}
		}
		else {
			s.writeInt(flags);
			s.writeByte(mode);
		}
		if (s.version>=34) {
			s.writeInt(minWidth);
			s.writeInt(minHeight);
		}
		if (s.version>=48) {
			s.writeBoolean(visible);
		}
	}
}
