/*
 * A drop-down selector widget that draws its closed face and forwards its contents to an embedded
 * BoardView list, which a click opens as a dialogue below or above the box depending on which half
 * of the screen the pointer was in. handleEvent branches on the event type: the ACTION_ALL branch
 * sizes the box from the list's selected item or the popup group, a paint records the pointer and
 * draws frame, arrow and current item, and a click opens the list. The static focusedCombo is
 * shared by all instances and marks the combo whose list was last opened. Serialization writes an
 * optional popup, then the inherited fields, then the list, and reading follows that same order.
 */
package app.ui.widget;

import Platform.Browser.C_Canvas;
import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.layout.GridSize;
import app.layout.IgnoredSize;
import app.layout.MaxSizeVariant;
import app.layout.NamedSize;
import app.layout.NullSize;
import app.layout.PlaceholderSize;
import app.layout.PresetSize;
import app.layout.SizeRule;
import app.style.FormatResolver;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.view.BoardView;
import app.ui.widget2.PGroup;
import app.resourcecache.ResourceCache;

import java.io.IOException;

public class ComboBox extends AlignedWidget
{
  /**
   * List shown as the drop-down; it is locked in the constructor and given this combo through
   * setCustomContent before it is opened or measured.
   */
  private final BoardView dropList = new BoardView();
  /**
   * When non-null, this group replaces the list's selected item, both as the content drawn inside
   * the box and as the source of the box height.
   */
  public PGroup popup = null;
  /**
   * 1 when the list opens downward (pointer in the upper half of the screen), 2 when it opens
   * upward, 0 when the focused box is painted without the arrow style.
   */
  public byte state = 0;
  /**
   * Set by an ACTION_MON event and cleared by the next paint, after that paint has drawn one frame
   * with the alternate preset.
   */
  private boolean opened = false;
  /**
   * Horizontal shift of the drawn item; it is updated from getSmileyOverride only while the arrow
   * style is active, otherwise it keeps its last value.
   */
  int contentOffset = 0;
  /**
   * Event coordinates captured at the last paint; a later click anchors the drop list dialogue at
   * them.
   */
  int pointerX;
  int pointerY;
  /**
   * Shared by all combos; set on a click and compared at paint time to decide which box is drawn
   * pressed.
   */
  public static ComboBox focusedCombo = null;
  public static SizeRule selectImage = new NullSize("!Style/ComboBox/select.png");
  public static SizeRule topPressedImage;
  public static SizeRule bottomPressedImage;
  public static SizeRule topImage;
  public static SizeRule bottomImage;
  static {
		// Each image pairs two style images through MaxSizeVariant; isHighlighted likewise looks
		// through such a pair to its second member.
		topPressedImage = new MaxSizeVariant(new IgnoredSize("!Style/ComboBox/ZZZtop0.png"), new IgnoredSize("!Style/ComboBox/top0.png"));
		bottomPressedImage = new MaxSizeVariant(new PlaceholderSize("!Style/ComboBox/ZZZbottom1.png"), new PlaceholderSize("!Style/ComboBox/bottom1.png"));
		topImage = new MaxSizeVariant(new PlaceholderSize("!Style/ComboBox/ZZZtop0.png"), new PlaceholderSize("!Style/ComboBox/top0.png"));
		bottomImage = new MaxSizeVariant(new IgnoredSize("!Style/ComboBox/ZZZbottom1.png"), new IgnoredSize("!Style/ComboBox/bottom1.png"));
	}
  
  public ComboBox() {
		this(StandardFormat.PRESET_1);
	}
	
	public ComboBox(Style style) {
		super(style);
		// Every constructor reaches this one, so the list is always locked before first use.
		this.dropList.locked = true;
	}
	
	/**
	 * Draws a square arrow image of side height4 at the right edge, picking the top image when the
	 * event is in the upper half of the screen, which matches the direction the list opens.
	 */
	private void drawArrow(Element2 event) {
		if (event.getY() < C_Canvas.screenSize.y / 2) {
			event.view.screen.drawStringRect("!Style/ComboBox/top2.png", ResourceCache.instance.getImage("!Style/ComboBox/top2.png", false), this.width3 - this.height4, 0, this.height4, this.height4);
		} else {
			event.view.screen.drawStringRect("!Style/ComboBox/bottom2.png", ResourceCache.instance.getImage("!Style/ComboBox/bottom2.png", false), this.width3 - this.height4, 0, this.height4, this.height4);
		}
	}
  
  /**
   * Returns true only when the resolver maps preset21's id to a NamedSize named after the a1
   * image, after unwrapping a MaxSizeVariant to its second member; a null resolver or any other
   * mapping gives false. The result chooses between the image arrow and the drawn triangle.
   */
  public boolean isHighlighted(FormatResolver resolver) {
		if (resolver != null && (PresetSize.preset21 instanceof PresetSize)) {
			SizeRule rule = resolver.getImage(((PresetSize) PresetSize.preset21).presetId);
			if ((rule instanceof MaxSizeVariant)) {
				rule = ((MaxSizeVariant) rule).second;
			}
			if (((rule instanceof NamedSize)) && ("!Style/ComboBox/a1.png".equals(((NamedSize) rule).name)))
				return true;
		}
		return false;
	}
	
  public int getSmileyOverride() {
	    // Offset as a fraction of the width: 7/1020 in landscape, 7/620 in portrait, so a 620-wide
	    // box in portrait gets 7.
	    return GameMain.instance.screenWidth > GameMain.instance.screenHeight ? this.width3 * 7 / 1020 : this.width3 * 7 / 620;
	  }
  
	  @Override
	  public void handleEvent(Element2 event)
	  {
	    // Events of this type are ignored before any coordinate shift is made.
	    if (event.type == ActionCodes.ACTION_MSNRS)
	      return;
	    // Moves the event into this widget's coordinates; the finally block moves it back so the
	    // caller sees it unchanged even if a child throws.
	    event.setPosition(this.left2, this.top2); try {
	      if (event.type == ActionCodes.ACTION_ALL) {
	        if (isHighlighted(GameMain.instance.screen.resolver)) {
					if (event.getY() < C_Canvas.screenSize.y / 2) {
						this.state = 1;
					} else {
						this.state = 2;
					}
				}
						// Gives the list its owner before the layout branch below measures it.
						this.dropList.setCustomContent(this);
					}
					if (event.type == ActionCodes.ACTION_MON) {
						this.opened = true;
					} else if (event.type == ActionCodes.ACTION_MCLICK) {
						focusedCombo = this;
						// Opens below the box when the last painted pointer is in the upper half
						// of the screen, above it otherwise.
						if (this.pointerY < C_Canvas.screenSize.y / 2) {
							this.state = 1;
							this.dropList.setCustomContent(this);
							GameMain.addDialogue(this.dropList, this.pointerX, this.pointerY + this.height4);
						} else {
							this.state = 2;
							this.dropList.setCustomContent(this);
							// The list is laid out first so its height4 is known when placing it
							// above the pointer: pointerY 900 and a list 300 high put the dialogue
							// at y 600.
							this.dropList.handleEvent(new Element2(event.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
							GameMain.addDialogue(this.dropList, this.pointerX,
									this.pointerY - this.dropList.height4);
						}
						focusedCombo = this;
					} else if (event.type == ActionCodes.ACTION_PAINT) {
						// Stores the pointer so the next click can anchor the list there.
						this.dropList.styleIndex = event.view.screen.textureIndex;
						this.pointerX = event.getX();
						this.pointerY = event.getY();
						boolean arrow = isHighlighted(GameMain.instance.screen.resolver);
						if (arrow) {
							this.contentOffset = getSmileyOverride();
						}
						// A pending ACTION_MON draws one frame with preset22, or preset21 in the
						// arrow style or during the intro; otherwise the focused combo gets its
						// pressed image while the world is visible.
						if (this.opened) {
							if (!arrow && !C_Canvas.isIntroActive()) {
								event.view.screen.drawElementIn(PresetSize.preset22, this);
							} else
								event.view.screen.drawElementIn(PresetSize.preset21, this);
							this.opened = false;
						} else if ((GameMain.instance.world.isVisible()) && (focusedCombo == this)) {
							if (arrow) {
								if (event.getY() < C_Canvas.screenSize.y / 2) {
									this.state = 1;
									event.view.screen.drawElementIn(topPressedImage, this);
								} else {
									this.state = 2;
									event.view.screen.drawElementIn(topImage, this);
								}
							} else {
								this.state = 0;
								event.view.screen.drawElementIn(PresetSize.preset22, this);
							}
						} else {
							event.view.screen.drawElementIn(PresetSize.preset21, this);
						}
						if (arrow) {
							drawArrow(event);
						}
						this.dropList.getSmileyOverride();
						Widget item;
						if (this.popup == null) {
							item = this.dropList.getSmileyOverride();
						} else {
							item = this.popup;
						}
						if (item != null) {
							// The item is drawn at this box's origin, shifted by contentOffset and
							// the BoardView padding, and its own position is put back afterwards.
							int savedLeft = item.left2;
							int savedTop = item.top2;
							item.left2 = 0;
							item.top2 = 0;
							int padding = BoardView.isVisible();
							event.setPosition(this.contentOffset, padding);
							try {
								item.handleEvent(event);
							} finally {
								event.setPosition(-this.contentOffset, -padding);
							}
							item.left2 = savedLeft;
							item.top2 = savedTop;
						}
						if (!arrow) {
							// no arrow image in the style: draw a triangle instead
							int width = this.width3;
							// The triangle sits in a square of side size at the right edge; with
							// height4 40 and no GridSize, size is 40, centerY 17, inset 10, and a
							// downward triangle has its apex at (left+20, 27) and base from
							// left+10 to left+30 at y 7.
							int centerY = (this.height4 >>> 1) - 3;
							int y = event.getY();
							event.view.screen.setColor(event.view.screen.resolver.getIntOrDefault(50, 0));
							int size;
							// The arrow size is the minEnd of preset21's resolved image, or of
							// preset21 itself, when that is a GridSize; 0 falls back to the box
							// height.
							if ((PresetSize.preset21 instanceof PresetSize)) {
								SizeRule rule = event.view.screen.resolver
										.getImage(((PresetSize) PresetSize.preset21).presetId);
								if ((rule instanceof GridSize)) {
									size = ((GridSize) rule).minEnd;
								} else
									size = 0;
							} else if ((PresetSize.preset21 instanceof GridSize)) {
								size = ((GridSize) PresetSize.preset21).minEnd;
							} else
								size = 0;
							if (size == 0)
								size = this.height4;
							int left = width - size;
							int inset = size / 4;
							// Points down when the event is in the upper half, the side where the
							// list opens below.
							if (y < C_Canvas.screenSize.y / 2) {
								event.view.screen.drawFill(size / 2 + left, size / 4 + centerY, left + inset,
										centerY - size / 4, left + size - inset,
										centerY - size / 4);
							} else {
								event.view.screen.drawFill(size / 2 + left, centerY - size / 4, left + inset,
										size / 4 + centerY, left + size - inset,
										size / 4 + centerY);
							}
						}
					} else if (event.type == ActionCodes.ACTION_ALL) {
						if (event.view != null) {
							// Layout: the width comes from alignment, the list is measured against
							// the full screen height, and the box height is the item's or popup's
							// height plus twice the padding, e.g. 30 + 2 × 4 = 38.
							this.width3 = alignedWidthOf(event);
							// moveBy returns an undo action that runs in finally, so the list's
							// layout cannot leave the event moved.
							Runnable localRunnable = event.moveBy(this.width3, event.view.screenHeight);
							try {
								this.dropList.handleInput(event);
							} finally {
								localRunnable.run();
							}
							if (this.popup == null) {
								Widget selected = this.dropList.getSmileyOverride();
								this.height4 = selected == null ? 0 : selected.getHeight();
							} else {
								this.popup.handleEvent(event);
								this.height4 = this.popup.height4;
							}
							this.height4 += BoardView.isVisible() * 2;
						} else {
							DebugUtil.logMessage(this, "xcP.cEB==null");
						}
					} else {
						// Every other event goes to the list in this box's coordinates.
						this.dropList.handleInput(event);
					}
				} finally {
					event.setPosition(-this.left2, -this.top2);
				}
			}

  @Override
  public void readFields(VersionedReader in)
    throws IOException
  {
    // Must mirror writeFields: a presence flag and optional popup, the inherited fields, then the
    // list, loaded with this combo as its menu owner.
    if (in.readBoolean()) {
      this.popup = new PGroup();
      this.popup.readFields(in);
    } else {
      this.popup = null;
    }
    super.readFields(in);
    this.dropList.loadWithMenu(in, this);
  }

  @Override
  public void writeFields(VersionedWriter out)
    throws IOException
  {
    if (this.popup == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      this.popup.writeFields(out);
    }
    super.writeFields(out);
    this.dropList.writeFields(out);
  }

  public int isEnabled() {
    // Same formula as getSmileyOverride except that the portrait ratio is 9/620, so a width of 620
    // gives 9.
    return GameMain.instance.screenWidth > GameMain.instance.screenHeight ? this.width3 * 7 / 1020 : this.width3 * 9 / 620;
  }

  @Override
  public String toString() {
    return "CLASS{54k}";
  }
}
