/*
 * Implements an editable text field whose entered text lives in a static map keyed by nameCode, so
 * labels sharing a code share their text. Events addressed to the label append to or replace that
 * text and report it back in the event key. A click opens an InputDialog, which returns its result
 * through setValue. Layout derives padding and height from the screen size and the font. Paint
 * draws the background, then the stored text (masked with asterisks when flag 0x10000 is set) or,
 * when nothing is stored, the fixed text in its own font or colour.
 */
package app.ui.widget;

import Platform.Browser.C_Canvas;
import Platform.Callbacks.Callback;
import Platform.Callbacks.InputDialog;
import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.value.StringValue;
import app.format.ColorStyle;
import app.format.SimpleFormat;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.layout.PresetSize;
import app.layout.SizeRule;
import app.serial.NamedWidget;

import android.util.SparseArray;

import java.io.IOException;

public class TextLabel extends NamedWidget implements Callback {
	/**
	 * Entries outlive any one widget instance; labels with the same nameCode read and write the
	 * same entry.
	 */
	private static final SparseArray textById = new SparseArray();

	protected String text;

	protected Style customFont;

	protected Style fallbackFont;

	private byte alignment = 0;

	private int paddingTop = 0;

	private int paddingBottom = 0;

	private int paddingRight = 4;

	private int paddingLeft = 4;

	private int verticalOffset = 0;

	protected Style font = StandardFormat.PRESET_64;

	protected int color = 0xFF0000;

	public int maxLength = 2000;

	public int flags = 0;

	boolean needsInit = true;

	protected SizeRule normalBackground = PresetSize.preset19;

	protected SizeRule activeBackground = normalBackground;

	protected SizeRule highlightBackground = PresetSize.preset20;

	public TextLabel() {
		this(StandardFormat.PRESET_57);
	}

	public TextLabel(int nc) {
		this();
		nameCode = nc;
	}

	public TextLabel(Style xc) {
		super(xc);
	}

	private void drawText(ClipCanvas cc, SimpleFormat xu, String text) {
		// The available width is the widget width minus 8 and the side padding. Alignment 1
		// centres and 2 right-aligns: with fw 100 and text 60 wide, the offset is 20 or 40.
		int fw = width3 - 8 - paddingLeft - paddingRight;
		int chs = cc.truncatedWidth(text, fw);
		int ox = 0;
		switch (alignment) {
		case 1:
			ox = (fw - chs) / 2;
			break;

		case 2:
			ox = fw - chs;
			break;
		}
		cc.drawTextAt(text, 4 + ox + paddingLeft, verticalOffset + paddingTop
				+ xu.top, fw);
	}

	private void storeText(String text) {
		textById.put(nameCode, text);
	}

	/**
	 * Returns the stored text for this nameCode, or "" when none is stored.
	 */
	private String isVisible() {
		String rv = (String) textById.get(nameCode);
		return rv == null ? "" : rv;
	}

	@Override
	public void setValue(Object arg0) {
		// Called back by the InputDialog opened on click; a script attached to the label is
		// notified with ACTION_CHANG.
		storeText(((InputDialog) arg0).getSanitizedText());
		if (script != null) {
			script.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL,
					ActionCodes.ACTION_CHANG, null));
		}
	}

	@Override
	public void handleEvent(Element2 cpc) {
		if (cpc.type == ActionCodes.ACTION_MDOWN) {
			Element2.nullTarget = this;
		}

		super.handleEvent(cpc);

		if (needsInit && cpc.view != null
				&& cpc.type == ActionCodes.ACTION_PAINT) {
			// Runs once, on the first paint with a view, wrapping container in the text colour of
			// PRESET_57.
			container = new ColorStyle(
					ClipCanvas.getHandle(StandardFormat.PRESET_57).colorText,
					container);
			needsInit = false;
		}

		// check if there is eligible data that applies to this
		// widget
		if (cpc.code == nameCode
				|| cpc.code == ActionCodes.ACTION_UNDERSCORE_THIS) {
			// append to or replace the stored text, and report it back
			if (cpc.type == ActionCodes.ACTION_INSSTR) {
				// Appends, so stored "ab" plus "c" becomes "abc".
				if (cpc.value != null && cpc.value instanceof StringValue) {
					storeText(isVisible()
							+ ((StringValue) cpc.value).value);
				}
			} else if (cpc.type == ActionCodes.ACTION_VALUE
					|| cpc.type == ActionCodes.ACTION_DEF) {
				if (cpc.value != null) {
					if (cpc.value instanceof StringValue) {
						storeText(((StringValue) cpc.value).value);
					} else {
						storeText(cpc.value.toString());
					}
				}

				// The current text is placed in the key even when value is null, so a VALUE or DEF
				// event without a value acts as a read.
				cpc.key = new StringValue(isVisible());
			}
		}

		cpc.setPosition(left2, top2);
		try {
			// The highlight set here lasts for one paint only, because paint restores
			// normalBackground. While the intro is active it is used only if animations are
			// enabled.
			if (cpc.type == ActionCodes.ACTION_MON) {
				if (C_Canvas.isIntroActive()) {
					if (ToggleWidget.animationsEnabled)
						activeBackground = highlightBackground;
				} else {
					activeBackground = highlightBackground;
				}
			} else if (cpc.type == ActionCodes.ACTION_MMOVI) {
				cpc.key = ActionCodes.INT_TWO;
			} else if (cpc.type == ActionCodes.ACTION_MCLICK) {
				// Opens the dialog prefilled with the current text, limited to maxLength.
				new InputDialog(this, isVisible(), maxLength, flags);
			} else if (cpc.type == ActionCodes.ACTION_ALL) {
				// default the padding to a ninetieth of the screen's
				// larger dimension
				if (paddingTop == 0 && paddingBottom == 0) {
					// For example, a 1920x1080 screen gives 21 on all four sides. This applies
					// only while top and bottom padding are both zero, and it overwrites left and
					// right too.
					int pad = Math.max(GameMain.instance.screenWidth,
							GameMain.instance.screenHeight) / 90;
					paddingBottom = paddingTop = pad;
					paddingRight = paddingLeft = pad;
				}

				if (cpc.view != null) {
					SimpleFormat xu;
					if (customFont != null) {
						xu = customFont.resolve(cpc.view.screen.resolver);
					} else {
						xu = font.resolve(cpc.view.screen.resolver);
					}

					width3 = alignedWidthOf(cpc);

					int prefh;
					if (customFont != null) {
						// With a custom font the height is just its line height, with no padding
						// or format margins.
						prefh = ClipCanvas.getLineHeight(customFont);
					} else {
						prefh = ClipCanvas.getLineHeight(container)
								+ xu.top + xu.bottom + paddingTop
								+ paddingBottom;
					}

					if (isVerticalStart()) {
						height4 = prefh;
						verticalOffset = 0;
					} else {
						height4 = alignedHeightOf(cpc);
						// The height is at least prefh; any extra is split evenly, so height 60
						// with prefh 40 gives offset 10.
						if (height4 < prefh) {
							height4 = prefh;
						}

						// place the vertical offset in the center of the
						// free space
						verticalOffset = (height4 - prefh) / 2;
					}
				} else {
					DebugUtil.logMessage(this, "xcP.cEB==null");
				}
			} else if (cpc.type == ActionCodes.ACTION_PAINT
					&& cpc.value instanceof ClipCanvas) {
				cpc.view.screen.drawElementIn(activeBackground, this);
				ClipCanvas cc = cpc.getView();

				if (customFont != null) {
					// The custom font also replaces font, so later layouts resolve formats from
					// it.
					font = customFont;
					cc.setTarget(customFont);
				} else {
					cc.setTarget(container);
				}
				SimpleFormat xu = font.resolve(cc.resolver);

				// When stored text exists it is drawn; otherwise the fixed text field is drawn
				// instead.
				if (getSmileyOverride()) {
					// check if the field is password protected
					if ((flags & 0x10000) > 0) {
						// if it is then obfuscate the string
						// using asterisks
						drawText(cc, xu, isEnabled());
					} else {
						// otherwise render the regular string
						drawText(cc, xu, isVisible());
					}
				} else if (text != null) {
					if (fallbackFont != null) {
						cc.setTarget(fallbackFont);
						xu = fallbackFont.resolve(cc.resolver);
						drawText(cc, xu, text);
					} else {
						cc.setTarget(new ColorStyle(color, container));
						drawText(cc, xu, text);
					}
				}

				activeBackground = normalBackground;
			}
		} finally {
			cpc.setPosition(-left2, -top2);
		}
	}

	@Override
	public void readFields(VersionedReader ir) throws IOException {
		super.readFields(ir);
		// The first string goes into the shared map, not a field; streams from version 29 to 30
		// replace it again with a second string.
		storeText(ir.readString());
		maxLength = ir.readInt();
		flags = ir.readInt();

		if (ir.version >= 31) {
			text = ir.readString();
			color = ir.readInt();
		} else if (ir.version >= 29) {
			storeText(ir.readString());
		}

		if (ir.version >= 34) {
			alignment = ir.readByte();

			paddingLeft = ir.readVarInt();
			paddingRight = ir.readVarInt();
			paddingTop = ir.readVarInt();
			paddingBottom = ir.readVarInt();
		}

		if (ir.version >= 71) {
			// Backgrounds are read as indices in the order active, normal, highlight, matching
			// writeFields.
			activeBackground = ir.getBackground(ir.readVarInt());
			normalBackground = ir.getBackground(ir.readVarInt());
			highlightBackground = ir.getBackground(ir.readVarInt());
		}

		if (ir.version >= 83) {
			customFont = ir.getFont(ir.readVarInt());
			fallbackFont = ir.getFont(ir.readVarInt());
		}
	}

	@Override
	public void writeFields(VersionedWriter ow) throws IOException {
		super.writeFields(ow);
		ow.writeString(isVisible());
		ow.writeInt(maxLength);
		ow.writeInt(flags);

		if (ow.version >= 31) {
			ow.writeString(text);
			ow.writeInt(color);
		} else if (ow.version >= 29) {
			ow.writeString(isVisible());
		}

		if (ow.version >= 34) {
			ow.writeByte(alignment);

			ow.writeVarInt(paddingLeft);
			ow.writeVarInt(paddingRight);
			ow.writeVarInt(paddingTop);
			ow.writeVarInt(paddingBottom);
		}

		if (ow.version >= 71) {
			ow.writeVarInt(ow.addBackground(activeBackground));
			ow.writeVarInt(ow.addBackground(normalBackground));
			ow.writeVarInt(ow.addBackground(highlightBackground));
		}

		if (ow.version >= 83) {
			ow.writeVarInt(ow.addFont(customFont));
			ow.writeVarInt(ow.addFont(fallbackFont));
		}
	}

	public boolean getSmileyOverride() {
		// True whenever the stored text for this nameCode is non-empty.
		return !"".equals(isVisible());
	}

	public String isEnabled() {
		// Returns one asterisk for each character of the stored text.
		String source = isVisible();
		char dest[] = new char[source.length()];
		for (int i = 0; i < source.length(); i++)
			dest[i] = '*';
		return new String(dest);
	}

	@Override
	public String toString() {
		return "CLASS{68}";
	}
}
