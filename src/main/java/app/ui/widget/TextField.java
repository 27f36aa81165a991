/*
 * A single-line text input that shows a clipped window of its text, with ellipsis marks and a
 * blinking caret, and hands editing to the platform keyboard through MainActivity. A click stores
 * the pointer x and sets caretPos to -1. The next paint turns that x into a caret position,
 * reports it as the cursor offset, draws the caret and then recomputes the visible window.
 * caretPos counts characters from the end of the text, leftScroll and rightScroll count hidden
 * characters, and scrollOffset grows with drag deltas while dragging. Value and insert requests
 * addressed to the field replace or insert text and answer with the current text in event.key.
 */
package app.ui.widget;

import Platform.Browser.C_Canvas;
import Platform.Callbacks.Callback;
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
import start.MainActivity;

import android.util.Log;

import java.io.IOException;

public class TextField extends NamedWidget implements Callback {
	protected String hintText;
	protected Style font = StandardFormat.PRESET_64;
	protected int backgroundColor = 14492194;
	protected int textColor = 12272708;
	protected int cursorColor = -3355444;
	public int maxLength = 2000;
	public int flags = 0;
	/**
	 * Hidden-character counts set by updateVisibleText: in start mode only leftScroll is set, in
	 * the end mode only rightScroll, and in the middle mode both; both are 0 when the text fits.
	 */
	private int leftScroll = 0;
	private int rightScroll = 0;
	/**
	 * Cleared once the first event with a view has wrapped the container in a ColorStyle.
	 */
	boolean firstLayout = true;

	protected String text;

	protected SizeRule idleImage;

	protected SizeRule activeImage;

	/**
	 * Switched to activeImage by ACTION_MON and back to idleImage at the end of each paint.
	 */
	protected SizeRule currentImage;

	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;

	private int paddingBottom;
	/**
	 * The clipped text as last drawn, ellipsis marks included.
	 */
	private String visibleText;

	private boolean caretEnabled;

	private long lastBlinkTime;

	private boolean caretOn;

	// caret position counted from the end of the text
	private int caretPos;

	/**
	 * True while the window shows the start mode; updateScrollMode sets it from scrollOffset.
	 */
	private boolean atStart;

	/**
	 * Set by ACTION_MON and ACTION_MCLICK and cleared at the end of each paint; the caret and drag
	 * scrolling run only while it is set.
	 */
	private boolean dragging;

	/**
	 * Pixel offset of the window, moved by drag deltas and kept between 0 and the text width minus
	 * the available width.
	 */
	private int scrollOffset;

	/**
	 * Field x of the last click, -1 before any click.
	 */
	private int pointerPos;

	private String ellipsis;

	/**
	 * Set by setValue and clearText, and cleared after every visible-text update.
	 */
	private boolean textChanged;

	public TextField() {
		this(StandardFormat.PRESET_57);
	}

	public TextField(int nameCode) {
		this();

		this.nameCode = nameCode;
	}

	public TextField(Style style) {
		super(style);

		// An exception here is printed and swallowed, leaving only the fields set before it.
		try {

			currentImage = idleImage = PresetSize.preset19;
			activeImage = PresetSize.preset20;
			atStart = true;
			dragging = false;
			// Paddings are 1/55 of the shorter screen side, so a side of 1100 gives 20.
			paddingLeft = paddingRight = Math.min(GameMain.instance.screenWidth, GameMain.instance.screenHeight) / 55;
			paddingTop = Math.min(GameMain.instance.screenWidth, GameMain.instance.screenHeight) / 55;
			paddingBottom = Math.min(GameMain.instance.screenWidth, GameMain.instance.screenHeight) / 55;
			rightScroll = 0;
			leftScroll = 0;
			caretEnabled = true;
			lastBlinkTime = System.currentTimeMillis();
			caretOn = true;
			caretPos = 0;
			pointerPos = -1;
			ellipsis = "..";
			scrollOffset = 0;
			textChanged = false;
			visibleText = "";
			text = "";
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns a pointer x into caretPos. Left of the text area it uses rightScroll plus the whole
	 * visible length, less each ellipsis shown; right of it, rightScroll alone; in between,
	 * rightScroll plus canvas.fittingLength of visibleText at the pointer's distance from
	 * paddingLeft, less one ellipsis when rightScroll is set.
	 */
	private void updateCaretPosition(ClipCanvas canvas, int pos) {

		try {

			if (visibleText == null || visibleText.length() == 0) {
				caretPos = 0;

			} else {

				int startX = paddingLeft;
				int endX = width3 - paddingRight;

				// The ellipsis marks narrow the text area on each clipped side.
				if (ellipsis.length() > 0) {
					if (leftScroll > 0) startX += canvas.textWidth(ellipsis);
					if (rightScroll > 0) endX -= canvas.textWidth(ellipsis);
				}

				if (pos <= startX) {
					// For visibleText "..hello" with only leftScroll set, this gives 7 - 2 = 5.
					caretPos = rightScroll + visibleText.length();

					if (ellipsis.length() > 0) {

						if (leftScroll > 0) {
							Log.i("HL ", "hl " + leftScroll);
							caretPos -= ellipsis.length();
						}
						if (rightScroll > 0) {
							Log.i("HR ", "hr " + rightScroll);
							caretPos -= ellipsis.length();
						}
					}
				} else if (pos >= endX) {
					caretPos = rightScroll;
				} else {
					caretPos = rightScroll + canvas.fittingLength(visibleText, pos - paddingLeft);

					if (ellipsis.length() > 0) {

						if (rightScroll > 0) caretPos -= ellipsis.length();

					}
				}

				Log.e("BLINK POSITION", "POSITION IS " + caretPos);
				Log.v("CUTTED", "L " + leftScroll + ", R " + rightScroll);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void drawCaret(ClipCanvas canvas, Element2 event) {
		try {
			// Toggles every 750 ms measured at paint time, so the caret blinks only as often as
			// the field is painted.
			if (System.currentTimeMillis() - lastBlinkTime > 750) {
				caretOn = !caretOn;
				lastBlinkTime = System.currentTimeMillis();
			}

			if (caretOn) {
				canvas.setColor(cursorColor);
				drawEdgeMarkers(canvas, event);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws str into the padded area in one of three modes: drawItalic while atStart, drawCentered
	 * while scrollOffset is more than 3 px short of its maximum, and drawText once it reaches
	 * that. It then sets the hidden counts from the drawn length, applies the drag delta and
	 * recomputes atStart.
	 */
	private void updateVisibleText(ClipCanvas canvas, SimpleFormat sf, String str) {

		try {
			int startX = paddingLeft;
			int startY = paddingTop + sf.top;
			int availableWidth = width3 - paddingLeft - paddingRight;

			if (str == null || str.length() == 0) {
				visibleText = str;
			} else {

				// Text that fits clears both counts and returns to the start mode.
				if (canvas.textWidth(str) <= availableWidth) {
					leftScroll = 0;
					rightScroll = 0;
					atStart = true;
				}

				if (atStart) {
					visibleText = canvas.drawItalic(str, ellipsis, startX, startY, availableWidth);
					// A 20-character str drawn as 12 characters with ".." gives 20 - 12 - 2 = 6.
					leftScroll = str.length() - visibleText.length();
					if (!str.equals(visibleText)) leftScroll -= ellipsis.length();
				} else if (!atStart && scrollOffset < canvas.textWidth(str) - availableWidth - 3) {
					rightScroll = canvas.findBreakIndex(str, ellipsis, scrollOffset);
					visibleText = canvas.drawCentered(str.substring(0, str.length() - rightScroll), ellipsis, startX, startY, availableWidth);
					leftScroll = str.length() - rightScroll - (visibleText.length() - ellipsis.length() * 2);
				} else if (!atStart && scrollOffset >= canvas.textWidth(str) - availableWidth - 3) {
					visibleText = canvas.drawText(str, ellipsis, startX, startY, availableWidth);
					rightScroll = str.length() - (visibleText.length() - ellipsis.length());
					leftScroll = 0;
				} else {
					Log.e("SOME UNEXPECTED CASE", "hr " + rightScroll + ", hl " + leftScroll + ", scr " + scrollOffset + ", sw-w " + (canvas.textWidth(str) - availableWidth)

					+ ", lds " + visibleText + ", str " + str);
				}

				// The drag delta is applied after drawing, so a drag shows on the next paint, and
				// the field may then snap back to the start mode.
				clampScroll(canvas, str, availableWidth);
				updateScrollMode();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Cleared even when drawing throws.
			textChanged = false;
		}
	}

	/**
	 * Adds the horizontal drag delta only while dragging and while the text is clipped, clamped to
	 * the overflow width: text 500 px wide, area 300 px, offset 190 plus delta 30 gives 200.
	 */
	private void clampScroll(ClipCanvas canvas, String str, int width) {

		try {
			if (dragging && text != null && visibleText != null && !text.equals(visibleText) && C_Canvas.dragDeltaX != 0) {

				scrollOffset += C_Canvas.dragDeltaX;

				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else if (scrollOffset >= canvas.textWidth(str) - width) {
					scrollOffset = canvas.textWidth(str) - width;
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the caret as four 1-px columns. The caret index is converted into an index inside
	 * visibleText by allowing for the ellipsis on clipped sides, and clamped so it never falls
	 * inside an ellipsis; x is the width of the characters before it.
	 */
	private void drawEdgeMarkers(ClipCanvas canvas, Element2 event) {

		int x = 0;
		int tmpPos = 0;

		try {
			SimpleFormat sf = StandardFormat.PRESET_64.resolve(event.view.screen.resolver);

			// Line height 30, sf.top 2, sf.bottom 4 and paddingTop 20 give a bar from y 27 to y
			// 51.
			int markerTop = ClipCanvas.getLineHeight(container) + sf.top;
			int markerBottom = sf.bottom + markerTop;
			int markerVerticalMargin = markerBottom / 5 + paddingTop;
			int markerLineHeight = markerVerticalMargin + markerBottom - markerBottom / 3;

			if (visibleText == null || visibleText.length() == 0) {

				x = paddingLeft;
				tmpPos = 0;

			} else {

				if (rightScroll > 0 && leftScroll == 0) {

					tmpPos = caretPos - rightScroll;
					tmpPos += ellipsis.length();

					if (tmpPos < ellipsis.length()) tmpPos = 0;

				} else if (leftScroll > 0 && rightScroll == 0) {

					tmpPos = caretPos;

					if (tmpPos > visibleText.length() - ellipsis.length()) tmpPos = visibleText.length();

				} else if (leftScroll > 0 && rightScroll > 0) {

					tmpPos = caretPos - rightScroll;
					tmpPos += ellipsis.length();

					if (tmpPos > visibleText.length() - ellipsis.length()) {
						tmpPos = visibleText.length();
					} else if (tmpPos < ellipsis.length()) {
						tmpPos = 0;
					}
				} else {
					tmpPos = caretPos;
				}

				x = paddingLeft + canvas.textWidth(visibleText.substring(0, visibleText.length() - tmpPos));
			}

			canvas.fillRect(x, markerVerticalMargin, x, markerLineHeight, -11591927);
			x++;
			canvas.fillRect(x, markerVerticalMargin, x, markerLineHeight, -11591927);
			x++;
			canvas.fillRect(x, markerVerticalMargin, x, markerLineHeight, -11591927);
			x++;
			canvas.fillRect(x, markerVerticalMargin, x, markerLineHeight, -11591927);
		} catch (Exception ex) {
			Log.e("ERROR", "bX " + x + ", tmpPos " + tmpPos + ", LDS " + visibleText);
			ex.printStackTrace();
		}

	}

	private void startDragging() {

		if (!dragging) {
			dragging = !dragging;
		}
	}

	private void stopDragging() {

		if (dragging) {
			dragging = !dragging;
		}
	}

	/**
	 * Recomputes the paddings as the constructor does, 1/55 of the shorter screen side, so a
	 * rotated or resized screen gets paddings that fit it.
	 */
	private void prepareLayout() {

		paddingLeft = paddingRight = Math.min(C_Canvas.screenSize.x, C_Canvas.screenSize.y) / 55;
		paddingTop = paddingBottom = Math.min(C_Canvas.screenSize.x, C_Canvas.screenSize.y) / 55;
	}

	private void updateScrollMode() {

		// An offset of 5 px or less snaps back to the start and clears rightScroll, so a tiny drag
		// does not leave the field scrolled.
		if (scrollOffset <= 5) {
			scrollOffset = 0;
			rightScroll = 0;
			atStart = true;
		} else {
			atStart = false;
		}
	}

	/**
	 * Empties both strings, sends the script a change event, clears the platform input and sets
	 * caretPos to -1 so the next paint recomputes it.
	 */
	private void clearText() {

		try {
			visibleText = "";
			text = "";
			textChanged = true;

			if (script != null) {
				script.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CHANG, null));
			}

			MainActivity.instance.clearInput();

			caretPos = -1;

			MainActivity.instance.setCursorOffset(caretPos);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setValue(Object val) {

		try {
			// A failing String cast is printed and leaves the text unchanged; otherwise the
			// script, if any, gets a change event.
			text = (String) val;

			textChanged = true;

			if (script != null) {
				script.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CHANG, null));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void handleEvent(Element2 event) {
		if (event.type == ActionCodes.ACTION_MDOWN) {
			// A press marks this field as Element2.nullTarget before the superclass sees the
			// event.
			Element2.nullTarget = this;
		}

		super.handleEvent(event);

		// On the first event that has a view, the container is wrapped once in a ColorStyle with
		// preset57's text colour.
		if ((firstLayout) && (event.view != null)) {

			int color = ClipCanvas.getHandle(StandardFormat.PRESET_57).colorText;

			container = new ColorStyle(color, container);
			firstLayout = false;
		}

		event.setPosition(left2, top2); 
		
		try {

			if (event.code == this.nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS) {

				// Value and def requests take the text from a StringValue, clear the field when it
				// is null or empty, and always answer with the current text.
				if (event.type == ActionCodes.ACTION_VALUE || event.type == ActionCodes.ACTION_DEF) {

					if (event.value instanceof StringValue) {

						text = ((StringValue) event.value).value;

						if (text == null || text.length() == 0) {
							clearText();
						}
					}

					event.key = new StringValue(text);

				} else if (event.type == ActionCodes.ACTION_INSSTR) {

					if (event.value instanceof StringValue) {

						String insertedText = ((StringValue) event.value).value;

						if (insertedText != null && insertedText.length() > 0) {

							// Because caretPos counts from the end, the split is at length minus
							// caretPos: "abcd" with caretPos 1 and "X" inserted gives "abcXd".
							text = new String(text.substring(0, text.length() - caretPos) + insertedText + text.substring(text.length() - caretPos, text.length()));
							MainActivity.instance.setCursorOffset(caretPos);
							MainActivity.instance.setInputText(text);

						}
					}

					event.key = new StringValue(text);

				}
			}

			if (event.type == ActionCodes.ACTION_MON) {

				startDragging();

				currentImage = activeImage;

			} else if (event.type == ActionCodes.ACTION_MMOVI) {

				event.key = ActionCodes.INT_TWO;

			} else if (event.type == ActionCodes.ACTION_MCLICK) {

				// A click starts dragging, stores the x and sets caretPos to -1 for the next paint
				// to convert; the caret shows at once, and the keyboard opens with this field as
				// its listener.
				startDragging();

				this.pointerPos = event.getAvailableWidth();

				caretPos = -1;

				lastBlinkTime = System.currentTimeMillis();
				caretOn = true;

				MainActivity.instance.showKeyboard();
				MainActivity.instance.setInputListener(this, text);

			} else if (event.type == ActionCodes.ACTION_ALL) {

				if (event.view != null) {

					// Paddings are recomputed from the current screen; the height is line height,
					// format margins and both paddings, e.g. 30 + 2 + 4 + 20 + 20 = 76.
					prepareLayout();

					SimpleFormat sf = this.font.resolve(event.view.screen.resolver);

					this.width3 = alignedWidthOf(event);

					int lineHeight = ClipCanvas.getLineHeight(container) + sf.top;

					this.height4 = sf.bottom + lineHeight + paddingTop + paddingBottom;
				}

			} else if (event.type == ActionCodes.ACTION_PAINT) {

				if (event.value instanceof ClipCanvas) {

					event.view.screen.drawElementIn(currentImage, this);

					ClipCanvas canvas = event.getView();

					canvas.setTarget(container);

					SimpleFormat sf = this.font.resolve(canvas.resolver);

					// -1 marks a click position still waiting to be converted.
					if (caretPos == -1) {
						updateCaretPosition(canvas, this.pointerPos);
						MainActivity.instance.setCursorOffset(caretPos);
					}

					if (dragging && caretEnabled) {
						drawCaret(canvas, event);
					}

					canvas.setColor(backgroundColor);

					// The caret is drawn before this update, so it uses the window from the
					// previous paint.
					updateVisibleText(canvas, sf, text);

					// Each paint ends the drag and restores the idle image; the next ACTION_MON or
					// ACTION_MCLICK starts them again.
					stopDragging();

					currentImage = idleImage;

				}

			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			event.setPosition(-left2, -top2);
		}

	}

	@Override
	public void readFields(VersionedReader in) throws IOException {
		// Order must match writeFields. From version 31 the hint and text colour follow; versions
		// 29 and 30 store the text a second time instead; from 34 one byte is skipped and four
		// paddings are read, which hold until the next layout pass recomputes them.
		super.readFields(in);
		this.text = in.readString();
		this.maxLength = in.readInt();
		this.flags = in.readInt();
		if (in.version >= 31) {
			this.hintText = in.readString();
			this.textColor = in.readInt();
		} else if (in.version >= 29) {
			this.text = in.readString();
		}
		if (in.version >= 34) {
			in.readByte();
			this.paddingLeft = in.readVarInt();
			this.paddingRight = in.readVarInt();
			this.paddingTop = in.readVarInt();
			this.paddingBottom = in.readVarInt();
		}
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException {
		super.writeFields(out);

		out.writeString(text);
		out.writeInt(this.maxLength);
		out.writeInt(this.flags);
		if (out.version >= 31) {
			out.writeString(this.hintText);
			out.writeInt(this.textColor);
		} else if (out.version >= 29) {
			out.writeString(this.text);
		}
		if (out.version >= 34) {
			// Written as 0; readFields reads and discards it.
			out.writeByte(0);
			out.writeVarInt(this.paddingLeft);
			out.writeVarInt(this.paddingRight);
			out.writeVarInt(this.paddingTop);
			out.writeVarInt(this.paddingBottom);
		}
	}
}
