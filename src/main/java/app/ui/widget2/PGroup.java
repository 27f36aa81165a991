/*
 * Builds and drives a widget group whose children come either from marked-up text or from explicit
 * adds, and serializes the group in a versioned format. parseText turns a string into labels,
 * spacers, markers, sprites, keyed views and link-styled runs, and parseLink decodes the link
 * blocks it finds. handleEvent is the single entry for events: it shifts the event into local
 * coordinates, handles the types meant for the group, lays out children on ACTION_ALL, forwards
 * the event to children, then restores the coordinates. readFields and writeFields must stay in
 * the same order for every version gate, since each reads exactly what the other wrote.
 */
package app.ui.widget2;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.ValueList;
import app.expr.value.ByteValue;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.format.AlignStyle;
import app.format.ColorStyle;
import app.format.DelegatingStyle;
import app.format.LinkScriptStyle;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.handler.ChildTarget;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.Executable;
import app.proto.MessageCommand;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.ui.layout.ColumnLayout;
import app.ui.layout.Layout;
import app.ui.layout.RowLayout;
import app.ui.layout.TextLayout;
import app.ui.widget.ProgressBarBase;
import app.views.ViewList;
import app.widget.Marker;
import app.serial.NamedWidget;
import app.widget.Spacer;
import app.widget.TextLabel;

import java.io.IOException;

import start.MainActivity;

public class PGroup extends NamedWidget {
	/**
	 * Shared by every instance so each LinkScriptStyle gets a distinct name suffix; it only grows.
	 */
	private static int scriptCounter = 0;
	/**
	 * Marks a group with no pick mode; handleEvent skips recoloring while pickMode equals it.
	 */
	public static int UNSET_LAYER = -3;
	/**
	 * Pick mode that recolors every TextLabel child whose current value differs from pickGroup,
	 * whatever that value is.
	 */
	public static int LAYER_INHERIT = -4;
	public int pickMode = UNSET_LAYER;
	public int pickGroup = 0x00;
	/**
	 * Event type that, when addressed to this group, gets the size recorded on the last
	 * ACTION_MDOWN as its key.
	 */
	static int buttonEventType = ActionCodes.encode("dwbtn");
	/**
	 * Filled on ACTION_MDOWN from the event's available width and height and reported back for
	 * buttonEventType.
	 */
	int naturalWidth;
	int naturalHeight;
	public int screenX = 0;
	public int screenY = 0;
	public boolean clipToBounds = false;
	public boolean scrollable = false;
	public boolean wrapLines = false;
	public float cornerRadius = 0;
	public byte align = 0;
	/**
	 * When true, delimiters are dropped from labels; it is also passed to the layout as its wrap
	 * setting.
	 */
	private boolean trimWhitespace = true;
	public Style defaultStyle = StandardFormat.PRESET_1;
	/**
	 * Stored as bit 1 of the serialized flag byte; when read as true the group is registered with
	 * GameMain.addLogger.
	 */
	private boolean needsRelayout = false;
	public int scrollOffset = 0;
	public int top = 0;
	public int height = 0;
	public int width = 4;
	public int left = 4;
	public boolean extendLeft = false;
	private Layout layoutAlgorithm = null;
	public SizeRule background = null;
	public SizeRule foreground = null;
	public ViewList children = new ViewList();
	protected int minWidth = 0;
	protected int minHeight = 0;
	public int selectedIndex = 0;
	public boolean consumeEvents = false;
	/**
	 * Bit 1 comes from flag 4 and bit 2 from flag 8 of the serialized byte; isCollapsible tests
	 * any bit, isLocked needs both (value 3).
	 */
	private byte flags = 0;
	/**
	 * Background min and max sizes cached at the last ACTION_ALL layout; a paint that sees
	 * different values sets GameMain.stateCode to 12.
	 */
	int prevAnchorX = 0;
	int prevAnchorY = 0;
	/**
	 * Offset captured on the first paint of a scrollable group, or -1 when unset or not
	 * scrollable.
	 */
	public int scrollBase = -1;
	public int verticalOffset = 0;
	/**
	 * scrollBase minus the current offset; for example base 100 and offset 70 give 30.
	 */
	int scrollDelta = 0;
	/**
	 * Ensures ACTION_FPAINT is sent to the superclass once, before the first ACTION_PAINT.
	 */
	boolean initialized = false;
	public PGroup() {
		this(StandardFormat.PRESET_1);
	}

	public PGroup(Style style) {
		super(style);
	}

	public  PGroup( String text) {
		this();
		setText(text);
	}

	// Parses a link of the form "t.first.second(args)"; arguments are quoted strings or integers
	private MessageCommand parseLink(String text) {
		int firstDot = text.indexOf('.');
		int secondDot = text.indexOf('.', firstDot + 1);
		int openParen = text.indexOf('(');
		MessageCommand result;
		// The link type is the one character before the first dot, so the first dot must sit at
		// index 1.
		if (firstDot == 1 && secondDot != -1) {
			char linkType = text.charAt(0);
			int func = ActionCodes.encode(text.substring(firstDot + 1, secondDot));
			int receiver = ActionCodes.encode(text.substring(secondDot + 1, openParen));
			int argStart = openParen + 1;
			Object argList = null;
			int commaPos = text.indexOf(',', argStart);
			// Two or more arguments give a ValueList; a single argument is stored as a bare value
			// rather than a one-element list.
			if (commaPos > 0) {
				ValueList values = new ValueList();
				argList = values;
				while (commaPos > 0) {
					String arg = text.substring(argStart, commaPos);
					// A leading quote marks a string argument, and both its first and last
					// characters are stripped; anything else must parse as an int, or
					// NumberFormatException propagates.
					if (arg.charAt(0) == '\'') {
						String strVal = arg.substring(1, arg.length() - 1);
						values.add(new StringValue(strVal));
					} else {
						int intVal = Integer.parseInt(arg);
						values.add(new IntValue(intVal));
					}
					argStart = commaPos + 1;
					commaPos = text.indexOf(',', argStart);
				}
				String lastArg = text.substring(argStart, text.length() - 2);
				if (lastArg.charAt(0) == '\'') {
					String strVal = lastArg.substring(1, lastArg.length() - 1);
					values.add(new StringValue(strVal));
				} else {
					int intVal = Integer.parseInt(lastArg);
					values.add(new IntValue(intVal));
				}
			} else {
				int closePos = text.indexOf(')', argStart);
				if (argStart < closePos) {
					String singleArg = text.substring(argStart, closePos);
					if (singleArg.charAt(0) == '\'') {
						String strVal = singleArg.substring(1, singleArg.length() - 1);
						argList = new StringValue(strVal);
					} else {
						int intVal = Integer.parseInt(singleArg);
						argList = new IntValue(intVal);
					}
				}
			}

			result = new MessageCommand(linkType, func, receiver, argList);
		} else {
			DebugUtil.logMessage(this, "Ненайдена точка в имени файла! Имя файла\"=" + text + "\"");
			result = null;
		}

		return result;
	}

	/**
	 * Appends without applying a style and returns this so calls can be chained.
	 */
	public PGroup addChild(Widget pGroup) {
		children.add(pGroup);
		return this;

	}

	// Splits text into labels; "{...}" blocks hold link markers, sprites or key views
	public PGroup parseText(String text, Style style) {
		int startPos;
		Style localStyle;
		if (text != null) {
			startPos = 0;
			int textLen = text.length();
			int pos = 0;
			localStyle = style;
			for (; pos < textLen; pos++) {
				char ch = text.charAt(pos);
				if (ch == ' ' || ch == '\n' || ch == '\t' || ch == '{') {
					// With trimming off, a space that directly follows another delimiter becomes
					// its own " " label, so runs of spaces are kept.
					if (pos == startPos && !trimWhitespace && ch == ' ') {
						children.add(new TextLabel(" ", localStyle));
					}

					if (startPos < pos) {
						// With trimming off, a word ended by a space keeps that space on its
						// label; other delimiters never do.
						if (!trimWhitespace && ch == ' ') {
							String textPart = text.substring(startPos, pos) + " ";
							children.add(new TextLabel(textPart, localStyle));
						} else {
							children.add(new TextLabel(text.substring(startPos, pos), localStyle));
						}
					}

					if (ch == '\n') {
						children.add(new Spacer(localStyle));
					} else if (ch == '\t') {
						children.add(new Marker(localStyle));
					} else if (ch == '{') {
						StringBuilder smileyBuffer = new StringBuilder();
						char inner;
						// Collects up to the closing '}', or to the end of the text if none is
						// found; pos is left on the '}' so startPos resumes after it.
						for (pos = pos + 1; pos < textLen; ++pos) {
							inner = text.charAt(pos);
							if (inner == '}') {
								break;
							}

							smileyBuffer.append(inner);
						}
						String smileyCode = smileyBuffer.toString();

						if (!smileyCode.equalsIgnoreCase("")) {
							// A block ending in ';' controls the link style for the text that
							// follows rather than adding a child.
							if (smileyCode.charAt(smileyCode.length() - 1) == ';') {
								if (smileyCode.length() > 1) {
									MessageCommand linkCommand = parseLink(smileyCode);
									ChannelSet executable = ChannelSet.forMessage(linkCommand);
									if (executable != null) {
										// For a DelegatingStyle, the copy's inner base is wrapped
										// so the outer style stays outermost; otherwise the whole
										// style is wrapped. If ChannelSet yields null the style is
										// unchanged.
										if (localStyle instanceof DelegatingStyle) {
											Style cloned = localStyle.copy();
											Style innerBase = ((DelegatingStyle) cloned).base;
											((DelegatingStyle) cloned).base = new LinkScriptStyle(innerBase, "LinkScript" + scriptCounter++, executable);
											localStyle = cloned;
										} else {
											localStyle = new LinkScriptStyle(localStyle, "LinkScript" + scriptCounter++, executable);
										}
									}
								} else if (localStyle instanceof LinkScriptStyle) {
									localStyle = ((LinkScriptStyle) localStyle).base;
								} else if (localStyle instanceof DelegatingStyle && ((DelegatingStyle) localStyle).base instanceof LinkScriptStyle) {
									Style cloned = localStyle.copy();
									Style innerBase = ((DelegatingStyle) cloned).base;
									((DelegatingStyle) cloned).base = ((LinkScriptStyle) innerBase).base;
									localStyle = cloned;
								}
							} else {
								switch (smileyCode.charAt(0)) {
									case '~': {
										int wLimit = -1;
										int hLimit = -1;
										CharSequence spritePart;
										// "~(w;h)name" gives an explicit size; for example
										// "~(32;16)ab" sets width3 32 and height4 16 with name
										// "ab". Without parentheses both limits stay -1 and no
										// size is set.
										if (smileyCode.charAt(1) == '(') {
											int balanceIdx = smileyCode.indexOf(')');
											int nameStart = balanceIdx + 1;
											String inside = smileyCode.substring(2, nameStart - 1);
											int semi = inside.indexOf(';');
											wLimit = Integer.parseInt(inside.substring(0, semi));
											hLimit = Integer.parseInt(inside.substring(semi + 1));
											spritePart = smileyCode.substring(nameStart);
										} else {
											spritePart = smileyCode.substring(1);
										}
										CharSequence spriteName;
										// Names of at most two characters get the "WX" prefix, so
										// "~ab" loads "WXab"; the same rule applies in the default
										// case.
										if (spritePart.length() <= 2) {
											spriteName = "WX" + spritePart;
										} else {
											spriteName = spritePart;
										}

										CanvasWidget canvas = new CanvasWidget(spriteName.toString(), localStyle);
										if (wLimit >= 0 && hLimit >= 0) {
											canvas.width3 = wLimit;
											canvas.height4 = hLimit;
										}

										canvas.showLoading = true;
										children.add(canvas);
										break;
									}
									// "?a:b" adds a KeyedView. Each part is either an encoded
									// action name or, when written "?123", a literal number. A
									// missing second part falls back to ACTION_UNDERSCORE_ALL.
									case '?': {
										String[] parts = smileyCode.substring(1).split(":");
										int led = parts[0].charAt(0) == '?' && parts[0].length() > 1 ? Integer.parseInt(parts[0].substring(1)) : ActionCodes.encode(parts[0]);
										int pled = parts.length > 1 ? parts[1].charAt(0) == '?' && parts[1].length() > 1 ? Integer.parseInt(parts[1].substring(1)) : ActionCodes.encode(parts[1]) : ActionCodes.ACTION_UNDERSCORE_ALL;
										children.add(new KeyedView(led, pled, localStyle));
										break;
									}
									default: {
										String spriteName;
										if (smileyCode.length() <= 2) {
											spriteName = "WX" + smileyCode;
										} else {
											spriteName = smileyCode;
										}

										children.add(new CanvasWidget(spriteName, localStyle));
									}
								}
							}
						}
					}

					// Covers every delimiter, including '{', where pos has advanced to the closing
					// brace.
					startPos = pos + 1;
				}
			}

			// Flushes the final word when the text does not end in a delimiter.
			if (pos > startPos) {
				children.add(new TextLabel(text.substring(startPos, pos), localStyle));
			}
		}

		return this;

	}

	/**
	 * Wraps each direct child's style in a ColorStyle with the given value; unlike
	 * pushModifierRecursive it does not descend into nested groups.
	 */
	public void setLimit(int limit) {
		for (int i = 0; i < children.getSize(); i++) {
			Widget child = children.getItem(i);
			child.container = new ColorStyle(limit, child.container);
		}

	}

	/**
	 * These four values are the insets that handleEvent applies with resizeBy and adds to the
	 * layout size.
	 */
	public void setBounds(int left, int width, int top, int height) {
		this.left = left;
		this.width = width;
		this.top = top;
		this.height = height;
	}

	public void dispatchEvent(Element2 event) {
		children.layoutAndSend(event);
	}

	public void addChildWithStyle(Widget widget, Style style) {
		widget.container = style;
		children.add(widget);
	}

	/**
	 * Applies AlignStyle((byte) 2) and passes it on to addScriptWithStyle.
	 */
	public void addScript(String codeText, Executable executable) {
		addScriptWithStyle(codeText, executable, new AlignStyle((byte) 2));
	}

	/**
	 * Replaces the style's base with a link around this group's own style, named by the text plus
	 * the counter, then parses the same text as content, so the text is both the visible labels
	 * and the link name.
	 */
	public void addScriptWithStyle(String codeText, Executable executable, DelegatingStyle style) {
		style.base = new LinkScriptStyle(this.container, codeText + scriptCounter++, executable);
		parseText(codeText, style);
	}

	/**
	 * Replaces any layout with a RowLayout built from the dimension string and zeroes all four
	 * insets; addTiles relies on this to read the tile count.
	 */
	public PGroup setTileLayout(String dimensions) {
		layoutAlgorithm = new RowLayout(dimensions);
		layoutAlgorithm.setWrap(trimWhitespace);
		height = 0;
		top = 0;
		left = 0;
		width = 0;
		return this;
	}

	public void addChildDefault(Widget widget) {
		addChildWithStyle(widget, new AlignStyle((byte) 2));
	}

	public void addTextWithStyle(String text, Style style) {
		parseText(text, new AlignStyle((byte) 2, style));
	}

	/**
	 * Same as setTileLayout but with a ColumnLayout; addFlows relies on it for the flow count.
	 */
	public PGroup setFlowLayout(String dimensions) {
		layoutAlgorithm = new ColumnLayout(dimensions);
		layoutAlgorithm.setWrap(trimWhitespace);
		height = 0;
		top = 0;
		left = 0;
		width = 0;
		return this;
	}

	public void forwardEvent(Element2 event) {
		children.dispatch(event);
	}

	@Override
	public void handleEvent( Element2 event) {
		// The type is switched to ACTION_FPAINT for this one call to the superclass and put back
		// so the rest of the method sees a normal paint.
		if (!initialized && event.type == ActionCodes.ACTION_PAINT) {
			initialized = true;
			event.type = ActionCodes.ACTION_FPAINT;
			super.handleEvent(event);
			event.type = ActionCodes.ACTION_PAINT;
		}

		if (event.type == ActionCodes.ACTION_PAINT) {
			screenX = event.getX() + left2;
			screenY = event.getY() + top2;
			// Pushes the pick mode down to child groups that have none and recolors plain
			// TextLabel children (subclasses are skipped); a child with no style first gets
			// PRESET_1.
			if (this.pickMode != UNSET_LAYER) {
				for (int i = 0; i < children.getSize(); i++) {
					Widget child = children.getItem(i);
					if (child != null) {
						if (child instanceof PGroup) {
							if (((PGroup) child).pickMode == UNSET_LAYER) {
								((PGroup) child).pickMode = this.pickMode;
								((PGroup) child).pickGroup = pickGroup;
							}
						} else if (child.getClass() == TextLabel.class) {
							int oldLayer;
							if (child.container != null) {
								oldLayer = event.getView().getWidth(child.container);
							} else {
								child.container = StandardFormat.PRESET_1;
								oldLayer = event.getView().getWidth(child.container);
							}

							if (oldLayer != this.pickGroup && (this.pickMode == LAYER_INHERIT || oldLayer == this.pickMode)) {
								child.container = new ColorStyle(pickGroup, child.container);
							}
						}
					}
				}
			}
		}

		// A mouse click addressed through ACTION_UNDERSCORE_MOS is held back from the superclass
		// while there are children; the MOS branch below sends it to the superclass after the
		// children have seen it.
		if (event.code != ActionCodes.ACTION_UNDERSCORE_MOS || event.type != ActionCodes.ACTION_MCLICK || children.getSize() <= 0) {
			super.handleEvent(event);
		}

		// ACTION_MMOVI only gets key INT_TWO; none of the code below runs for it.
		if (event.type == ActionCodes.ACTION_MMOVI) {
			event.key = ActionCodes.INT_TWO;
		} else {
			int offset = 0;
			// Example: scrollBase 100 and current offset 70 give a scroll delta of 30, which is
			// added to top2 and verticalOffset.
			if (scrollBase != -1 && event.view != null) {
				scrollDelta = scrollBase - event.getOffsetY();
				offset = scrollDelta;
			}

			offset += top2 + verticalOffset;
			// The help target is moved only when HelpBarrier reports that it took this group's
			// name and script, and then it is set to the screen travel position plus left2 and
			// top2 at the group's size.
			if ((event.type == ActionCodes.ACTION_PAINT || event.type == ActionCodes.ACTION_ALL) && HelpBarrier.instance.replaceContentIfCurrent(nameCode, script)) {
				HelpBarrier.instance.setTarget(event.view.screen.getTravelX() + left2, event.view.screen.getTravelY() + top2, getWidth(), getHeight());
			}

			if (event.type == ActionCodes.ACTION_MDOWN) {
				naturalWidth = event.getAvailableWidth();
				naturalHeight = event.getAvailableHeight();
			}

			// Every step below sees local coordinates; the finally block applies the opposite
			// shift and resize, so both must stay in step.
			event.setPosition(left2, offset);
			event.resizeBy(left, top + scrollOffset, width + left, top + scrollOffset + height);

			try {
				if (event.code == nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS) {
					if (event.type == buttonEventType) {
						ValueList dimPair = new ValueList();
						dimPair.addInt(naturalWidth);
						dimPair.addInt(naturalHeight);
						event.key = dimPair;
					}

					// The value may come straight or from a ChildTarget that is asked to fill a
					// fresh event's key. A Widget is added with the event's layout hint; a
					// StringValue is parsed and appended through setText; any other type is
					// logged. Each case returns.
					if (event.type == ActionCodes.ACTION_ADD || event.type == ActionCodes.ACTION_DEF) {
						Object extra = event.value;
						if (extra instanceof ChildTarget) {
							Element2 evt = new Element2();
							((ChildTarget) extra).handleEvent(evt);
							extra = evt.key;
						}

						if (extra instanceof Widget) {
							children.addWithHint((Widget) extra, event.layout);
							return;
						}

						if (extra instanceof StringValue) {
							setText(((StringValue) extra).value);
							return;
						}

						DebugUtil.logMessage(this, "Неправльный тип пораметра:" + DebugUtil.describe(event.value));
						return;
					}

					// ACTION_DEL removes only the last child.
					if (event.type == ActionCodes.ACTION_DEL) {
						children.removeAt(children.getSize() - 1);
					} else if (event.type == ActionCodes.ACTION_DELALL) {
						children.clear();
					}
				}

				// ACTION_RELOD first selects the first child, then both types replace every
				// NamedWidget child whose nameCode equals the event code, keeping the old child's
				// style.
				if (event.type == ActionCodes.ACTION_RELOAD || event.type == ActionCodes.ACTION_RELOD) {
					if (event.type == ActionCodes.ACTION_RELOD) {
						children.selectFirst();
					}

					if (event.value instanceof Widget) {
						for (int i = 0; i < children.getSize(); i++) {
							Widget child = this.children.getItem(i);
							if (child instanceof NamedWidget && ((NamedWidget) child).nameCode == event.code) {
								Widget oldWidget = children.getItem(i);
								Widget newWidget = (Widget) event.value;
								newWidget.container = oldWidget.container;
								GameMain.stateCode = 11;
								children.replaceAt(newWidget, i);
								// A collapsible replacement group is also handed to the event's
								// style set together with the acquired slot and both widgets.
								if (newWidget instanceof PGroup && ((PGroup) newWidget).isCollapsible() && event.styleSet != null) {
									event.styleSet.pushGroup(children.acquireSlot(i), oldWidget, newWidget);
								}
							}
						}
					}
				} else if (event.type == ActionCodes.ACTION_MDOWN) {
					// Selects the child nearest the pressed point within the visible range from
					// the screen offset to offset plus content height.
					int clipX = event.view.screen.getOffsetY();
					int layoutWidth = clipX + event.view.screen.getContentHeight();
					children.findNearestAt(event.getAvailableWidth(), event.getAvailableHeight(), clipX, layoutWidth);
				} else if (event.type == ActionCodes.ACTION_PAINT) {
					// A scrollable group records its base offset once; a group that is not
					// scrollable keeps it at -1, which turns off the scroll delta.
					if (scrollable) {
						if (scrollBase == -1) {
							scrollBase = event.getOffsetY() - top2;
						}
					} else {
						scrollBase = -1;
					}

					int clipX = event.view.screen.getOffsetY();
					int layoutWidth = clipX + event.view.screen.getContentHeight();
					children.onScroll(clipX, layoutWidth);
					// The background is drawn only when isInnerMost holds, with the origin moved
					// back by the insets and restored in the finally block even if drawing fails.
					if (background != null && isInnerMost()) {
						event.setPosition(-left, -top - scrollOffset);

						try {
							// A positive radius insets the background on all sides; for example
							// radius 4 and width3 100 give Bounds(4, 4, 92, height4 - 8).
							if (cornerRadius > 0) {
								event.view.screen.drawElementAtLayout(background, new Bounds((int) cornerRadius, (int) cornerRadius, width3 - (int) (cornerRadius + cornerRadius), height4 - (int) (cornerRadius + cornerRadius)));
							} else if (extendLeft) {
								// extendLeft widens the background by 8 pixels on each side.
								event.view.screen.drawElementAtLayout(background, new Bounds(-8, 0, width3 + 16, height4));
							} else {
								event.view.screen.drawElementIn(background, this);
							}
						} finally {
							event.setPosition(left, top + scrollOffset);
						}
					}
				} else if (event.type == ActionCodes.ACTION_MSNRS) {
					// A Bounds value is moved into this group's coordinates for the nearest-child
					// search and then shifted back, so the caller's object ends up unchanged.
					if (event.value instanceof Bounds) {
						Bounds ghostB = (Bounds) event.value;
						ghostB.left -= left2;
						ghostB.top -= top2;
						int clipX = event.view.screen.getOffsetY();
						int layoutWidth = clipX + event.view.screen.getContentHeight();
						children.findNearest(ghostB, clipX, layoutWidth);
						ghostB.left += left2;
						ghostB.top += top2;
					} else if (event.value.equals(ActionCodes.BOOL_TRUE_3)) {
						children.selectLast();
					} else if ((event.value.equals(ActionCodes.BOOL_FALSE))) {
						children.selectFirst();
					}
				}

				if (event.type == ActionCodes.ACTION_PAINT) {
					if (background != null) {
						// If the background's sizes no longer match those cached at the last
						// layout, GameMain.stateCode is set to 12.
						int positionX = background.minSize(event.view.screen.resolver);
						int naturalY = background.maxSize(event.view.screen.resolver);
						if (prevAnchorX != positionX || prevAnchorY != naturalY) {
							GameMain.stateCode = 12;
						}
					}

					// The foreground is drawn over the child at selectedIndex.
					if (foreground != null && !children.isEmpty()) {
						event.view.screen.drawElementInView(foreground, children.getItem(selectedIndex));
					}
				}

				// Layout pass: a TextLayout is created on first use, and the minimum size is the
				// background's sizes less the insets. For example, a background min of 120 with
				// width 4 and left 4 gives 112. The finally block always sets width3 and height4
				// to the layout size plus the insets, for example 200 + 4 + 4 = 208. Children are
				// not forwarded this event.
				if (event.type == ActionCodes.ACTION_ALL) {
					if (event.view != null) {
						if (layoutAlgorithm == null) {
							layoutAlgorithm = new TextLayout();
							layoutAlgorithm.setWrap(trimWhitespace);
						}

						try {
							if (background != null) {
								int positionX = background.minSize(event.view.screen.resolver);
								int naturalY = background.maxSize(event.view.screen.resolver);
								prevAnchorX = positionX;
								prevAnchorY = naturalY;
								positionX -= width + left;
								naturalY -= top + height;
								layoutAlgorithm.setMinSize(positionX, naturalY);
							} else {
								layoutAlgorithm.setMinSize(0, 0);
							}

							layoutAlgorithm.layout(children, this, event, width + left, top + height, align, clipToBounds);
						} finally {
							width3 = layoutAlgorithm.getWidth() + width + left;
							height4 = layoutAlgorithm.getHeight() + top + height;
						}

						return;
					}

					DebugUtil.logMessage(this, "xcP.cEB==null");
					return;
				}

				// Events for the group itself stop here. Otherwise ACTION_UNDERSCORE_VIS uses
				// layoutAndSend, mouse events use dispatch and then the held-back click goes to
				// the superclass, and all others are broadcast. A failure in a child is logged so
				// the frame is still restored.
				if (event.code != ActionCodes.ACTION_UNDERSCORE_THIS) {
					try {
						if (!children.isEmpty()) {
							if (event.code == ActionCodes.ACTION_UNDERSCORE_VIS) {
								dispatchEvent(event);
							} else if (event.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
								forwardEvent(event);
								if (event.type == ActionCodes.ACTION_MCLICK) {
									super.handleEvent(event);
								}
							} else {
								dispatchToChildren(event);
							}
						}
					} catch (Exception e) {
						DebugUtil.logErrorWithMessage(this, e, "IN");
					}
				}

				int selectedIdx;
				// A selection request left unanswered by the children is placed on the currently
				// selected child.
				if (event.type == ActionCodes.ACTION_MSNRS) {
					if (event.key == null) {
						selectedIdx = children.getSelected();
						if (selectedIdx != -1) {
							placeAt(event, children.getItem(selectedIdx));
						}
					}
				} else if (event.type == ActionCodes.ACTION_MMOVI) {
					if (consumeEvents && event.key == null) {
						event.key = ActionCodes.INT_TWO;
					}
				} else if (event.type == ActionCodes.ACTION_MMOVE && event.key == null && event.value instanceof ByteValue) {
					int clipX = event.view.screen.getOffsetY();
					int layoutWidth = clipX + event.view.screen.getContentHeight();
					selectedIdx = children.getSelected();
					if (selectedIdx != -1) {
						byte rawDirection = ((ByteValue) event.value).value;
						Widget selectedWidget = children.getItem(selectedIdx);
						int dx = children.findDirectional(rawDirection, clipX, layoutWidth);
						if (dx != -1) {
							boolean doSelect = (rawDirection & 16) > 0;
							Element2 relocationEvent = null;
							Widget target = children.getItem(dx);
							if (doSelect) {
								boolean enableScroll = (rawDirection & 4) > 0;
								boolean disableScroll = (rawDirection & 8) > 0;
								if (enableScroll) {
									relocationEvent = new Element2(event.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_MSNRS, ActionCodes.BOOL_TRUE_3);
								} else if (disableScroll) {
									relocationEvent = new Element2(event.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_MSNRS, ActionCodes.BOOL_FALSE);
								}
							} else {
								relocationEvent = new Element2(event.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_MSNRS, selectedWidget);
							}

							if (relocationEvent != null) {
								target.handleEvent(relocationEvent);
								if (relocationEvent.key == null) {
									placeAt(event, target);
								} else {
									event.key = relocationEvent.key;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				DebugUtil.logError(this, ex);
			} finally {
				event.resizeBy(-left, -top - scrollOffset, -width - left, -top - scrollOffset - height);
				event.setPosition(-left2, -offset);
			}

			// The post-paint step runs after the frame is restored, so it sees the caller's
			// coordinates.
			if (event.type == ActionCodes.ACTION_PAINT) {
				this.postEvent(event);
			}

		}
	}

	@Override
	public void readFields(VersionedReader in) throws IOException {
		super.readFields(in);
		if (in.version >= 75) {
			pickMode = in.readInt();
			pickGroup = in.readInt();
		}

		if (in.version >= 67) {
			clipToBounds = in.readBoolean();
		}

		if (in.version >= 24) {
			layoutAlgorithm = Layout.readLayout(in);
		}

		if (in.version >= 74) {
			// The wrap setting is reapplied because the layout was read before this flag.
			trimWhitespace = in.readBoolean();
			if (layoutAlgorithm != null) {
				layoutAlgorithm.setWrap(trimWhitespace);
			}
		}

		Style base;
		int i;
		int childCount;
		if (in.version < 17) {
			background = (SizeRule) ObjectCodec.read(in);
			base = container = Style.readStyle(in);
			children.clear();
			children.setCapacity(in.readInt());
			ByteValue flagsByte = new ByteValue();
			flagsByte.value = in.readByte();
			// Flag byte bits: 1 needsRelayout, 2 extendLeft, 4 and 8 the two flag bits, 16
			// scrollable, 32 wrapLines; the pre-17 branch ignores 16 and 32.
			needsRelayout = flagsByte.isFlag1();
			extendLeft = flagsByte.isFlag2();
			flags = flagsByte.isFlag4() ? (byte) 1 : (byte) 0;
			flags |= flagsByte.isFlag8() ? (byte) 2 : (byte) 0;
			setLeft(in.readVarInt());
			setWidth(in.readVarInt());
			childCount = in.readVarInt();
			children.ensureItems(childCount);

			for (i = 0; i < childCount; i++) {
				// A true flag means a new style follows and replaces the running style for this
				// and later children.
				if (in.readBoolean()) {
					base = Style.readStyle(in);
				}

				Widget child = ObjectSerializer.readOrDefault(in, base);
				children.add(child);
			}
		} else {
			background = in.getBackground(in.readVarInt());
			container = in.getFont(in.readVarInt());
			if (in.version >= 61) {
				defaultStyle = in.getFont(in.readVarInt());
			}

			children.clear();
			children.setCapacity(in.readInt());
			ByteValue flagsByte = new ByteValue();
			flagsByte.value = in.readByte();
			needsRelayout = flagsByte.isFlag1();
			extendLeft = flagsByte.isFlag2();
			flags = flagsByte.isFlag4() ? (byte) 1 : (byte) 0;
			flags |= flagsByte.isFlag8() ? (byte) 2 : (byte) 0;
			scrollable = flagsByte.isFlag16();
			wrapLines = flagsByte.isFlag32();
			setLeft(in.readVarInt());
			setWidth(in.readVarInt());
			if (in.version >= 25) {
				setTop(in.readVarInt());
				setHeight(in.readVarInt());
			}

			childCount = in.readVarInt();
			children.ensureItems(childCount);

			for (i = 0; i < childCount; i++) {
				base = in.getFont(in.readVarInt());
				children.add(ObjectSerializer.readOrDefault(in, base));
			}
		}

		if (needsRelayout) {
			GameMain.addLogger(this);
		}

		if (in.version >= 34) {
			align = in.readByte();
		}

	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException {
		super.writeFields(out);
		if (out.version >= 75) {
			out.writeInt(pickMode);
			out.writeInt(pickGroup);
		}

		if (out.version >= 67) {
			out.writeBoolean(clipToBounds);
		}

		if (out.version >= 24) {
			// Writes a single zero byte in place of a missing layout.
			if (layoutAlgorithm == null) {
				out.writeByte(0);
			} else {
				layoutAlgorithm.writeTo(out);
			}
		}

		if (out.version >= 74) {
			out.writeBoolean(trimWhitespace);
		}

		if (out.version < 17) {
			Style last = container;
			ObjectCodec.write(out, background);
			last.writeWithType(out);
			out.writeInt(children.getCapacity());
			// The flag bits are rebuilt from flags, so both flag bits are written only when flags
			// equals 3.
			out.writeByte((new ByteValue(needsRelayout, extendLeft, flags > 0, flags == 3, scrollable, wrapLines, false, false)).value);
			out.writeVarInt(getLeft());
			out.writeVarInt(getWidth2());
			out.writeVarInt(children.getSize());

			for (int i = 0; i < children.getSize(); i++) {
				Widget child = children.getItem(i);
				// False tells the reader to reuse the running style; it is written only when the
				// child's style is a separate object equal to the last one written, otherwise the
				// style is written and becomes the new running style.
				if (last != child.container && last.equals(child.container)) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					child.container.writeWithType(out);
					last = child.container;
				}

				ObjectSerializer.write(out, child);
			}
		} else {
			out.writeVarInt(out.addBackground(background));
			out.writeVarInt(out.addFont(container));
			if (out.version >= 61) {
				out.writeVarInt(out.addFont(defaultStyle));
			}

			out.writeInt(children.getCapacity());
			out.writeByte((new ByteValue(needsRelayout, extendLeft, flags > 0, flags == 3, scrollable, wrapLines, false, false)).value);
			out.writeVarInt(getLeft());
			out.writeVarInt(getWidth2());
			if (out.version >= 25) {
				out.writeVarInt(getTop());
				out.writeVarInt(getHeight3());
			}

			out.writeVarInt(children.getSize());

			for (int i = 0; i < children.getSize(); i++) {
				Widget child = children.getItem(i);
				out.writeVarInt(out.addFont(child.container));
				ObjectSerializer.write(out, child);
			}
		}

		if (out.version >= 34) {
			out.writeByte(align);
		}

	}

	/**
	 * Switches to a tile layout and adds as many empty child groups as the layout reports.
	 */
	public PGroup addTiles( String specifier) {
		setTileLayout(specifier);
		int tileCount = ((RowLayout) layoutAlgorithm).getCount();

		for (int i = 0; i < tileCount; ++i) {
			addChild(new PGroup());
		}

		return this;
	}

	/**
	 * Wraps each child's style in a ColorStyle and then recurses into child groups, so every
	 * descendant gets one extra layer per call.
	 */
	public void pushModifierRecursive(int modifierCode) {
		for (int i = 0; i < children.getSize(); i++) {
			Widget child = children.getItem(i);
			ColorStyle colorStyle = new ColorStyle(modifierCode, child.container);
			child.container = colorStyle;
			if (child instanceof PGroup) {
				((PGroup) child).pushModifierRecursive(modifierCode);
			}
		}
	}

	public void dispatchToChildren(Element2 event) {
		children.broadcast(event);
	}

	/**
	 * Same delta as computed in handleEvent; it also updates scrollDelta as a side effect and
	 * returns 0 when there is no scroll base or view.
	 */
	public int computeScrollOffset(Element2 event) {
		int deltaY = 0;
		if (scrollBase != -1 && event.view != null) {
			scrollDelta = scrollBase - event.getOffsetY();
			deltaY = scrollDelta;
		}

		return deltaY;
	}

	public PGroup addFlows( String specifier) {
		setFlowLayout(specifier);
		int flowCount = ((ColumnLayout) layoutAlgorithm).getCount();

		for (int i = 0; i < flowCount; ++i) {
			addChild(new PGroup());
		}

		return this;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setBackground(SizeRule background) {
		this.background = background;
	}

	/**
	 * Appends parsed content in defaultStyle without clearing existing children.
	 */
	public PGroup setText( String text) {
		parseText(text, defaultStyle);
		return this;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setTextStyled( String text) {
		parseText(text, new AlignStyle((byte) 2, defaultStyle));
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Throws ClassCastException when the child at that index is not a PGroup.
	 */
	public PGroup getChild(int index) {
		return (PGroup) children.getItem(index);
	}


	/**
	 * Joins the text of TextLabel children only; with trimming on, the delimiters were dropped, so
	 * the result can differ from the parsed input.
	 */
	public String getText() {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < children.getSize(); i++) {
			Widget child = children.getItem(i);
			if (child instanceof TextLabel) {
				Object part = ((TextLabel) child).getSmileyOverride();
				result.append(part);
			}
		}

		return result.toString();
	}

	public void clearChildren() {
		children.clear();
	}

	/**
	 * False when the first child is a group that is not inner-most; otherwise a second child group
	 * decides; otherwise false when the first child is a progress bar or bridge widget; otherwise
	 * true unless the second child is one. No children gives true.
	 */
	public boolean isInnerMost() {
		return (children.getSize() > 0 && children.getItem(0) instanceof PGroup ? !((PGroup) children.getItem(0)).isInnerMost() : false) ? false
				: children.getSize() > 1 && children.getItem(1) instanceof PGroup ? ((PGroup) children.getItem(1)).isInnerMost()
				: children.getSize() > 0 && (children.getItem(0) instanceof ProgressBarBase || MainActivity.getGameBridge().isBridgeWidget(children.getItem(0))) ? false
				: children.getSize() <= 1 || !(children.getItem(1) instanceof ProgressBarBase) && !MainActivity.getGameBridge().isBridgeWidget(children.getItem(1));
	}

	public boolean isCollapsible() {
		return flags > 0;
	}

	public boolean isLocked() {
		return flags > 2;
	}

	public int getLeft() {
		return left;
	}

	public int getWidth2() {
		return width;
	}

	public int getTop() {
		return top;
	}

	public int getHeight3() {
		return height;
	}

	/**
	 * Gives the offset seen at the last delta computation, for example base 100 minus delta 30
	 * gives 70, and 0 when the group is not scrollable.
	 */
	public int getScrollDelta() {
		return !scrollable ? 0 : scrollBase - scrollDelta;
	}


	@Override
	public String toString() {
		return "P_Group{" + this.getText() + "}";
	}
}
