/*
 * Keeps a stack of screen widgets whose last element is the active screen, and routes events,
 * input and painting through it. push, pop, setLimit, getLimit and setSmileyOverride change the
 * Vector under its own lock, set action and then call accrueResources, which refills stored
 * resource values when the global frame comes back on top. handleEvent moves the event into this
 * widget's coordinates and acts on add and close messages. It hit-tests pointer presses to pick a
 * target for the moves that follow, and paints from the topmost full-size screen upward with a dim
 * layer between screens. A screen just removed becomes closingScreen and keeps painting on top
 * until it reports itself finished.
 */
package app.game;

import Platform.Browser.C_Canvas;
import app.codec.DebugUtil;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.proto.ObjectFactory;
import app.store.HashStoreHandler;
import app.ui.widget.ComboBox;
import app.ui.widget2.MarkupPage;
import app.view.BackgroundWindow;
import app.view.BoardView;
import app.view.Widget;
import errorlog.ErrorFile;

import java.util.Vector;

import start.MainActivity;

public class ScreenStack extends Widget {
   /**
    * Strength of the dim fill; drawDimOverlay multiplies it by its own alpha and 255 to get the
    * colour's top byte, while dimColor gives the RGB part.
    */
   public static float dimAlpha;
   public static int dimColor;
   /**
    * Ordered bottom to top. It is also the lock held for every structural change and for most
    * reads.
    */
   private final Vector stack = new Vector();
   /**
    * Screen most recently removed by pop, setLimit, getLimit or setSmileyOverride. It is painted
    * over the stack until its isFocusable returns true, and the next push clears it.
    */
   private Widget closingScreen = null;
   /**
    * Together with lastLeft, lastWidth and lastHeight, this is the geometry positionWidget
    * recorded for the last widget it placed.
    */
   int lastTop;
   public static final int ACTION_PUSH = 1;
   public static final int ACTION_POP = 2;
   public static final int ACTION_GET_LIMIT = 3;
   public static final int ACTION_REFRESH = 5;
   /**
    * Last stack change, one of the ACTION constants; getLimit stores 4 and setSmileyOverride
    * stores 222.
    */
   public int action = 0;
   /**
    * Screen picked by the last pointer press; later moves, releases and matching clicks are sent
    * to it.
    */
   Widget pointerTarget;
   int lastLeft;
   int lastWidth;
   int lastHeight;
   /**
    * Screen kind whose return to the top triggers the resource refill in accrueResources.
    */
   static int globalFrameKind;
   /**
    * Three groups of five store keys, indexed alike: value, maximum and hourly rate for each
    * resource.
    */
   static int[] resourceValueKeys;
   static int[] resourceMaxKeys;
   static int[] resourceRateKeys;
   /**
    * Time the top screen first stopped being the global frame, or -1 when no absence is being
    * timed.
    */
   static long leaveTime;

   public ScreenStack() {
      this.fillHorizontal();
      this.fillVertical();
   }

   /**
    * True for visible screens in mode 1 or 2, except BoardView, that do not exactly cover the
    * whole canvas at the origin. drawDimOverlay puts a dim layer only under such screens.
    */
   public static boolean isDrawable(Widget widget) {
      return (widget.mode == 2 || widget.mode == 1) && widget.isVisible2() && !(widget instanceof BoardView) && (widget.left2 != 0 || widget.top2 != 0 || widget.getWidth() != C_Canvas.screenSize.x || widget.getHeight() != C_Canvas.screenSize.y);
   }

   /**
    * Moves the widget to the top and then runs the accrual check, because the top screen may now
    * be a different one.
    */
   private void bringToFront(Widget widget) {
      synchronized(this.stack) {
         this.stack.removeElement(widget);
         this.stack.addElement(widget);
      }

      this.action = ACTION_REFRESH;
      this.accrueResources();
   }

   private void broadcastEvent(Element2 event) {
      synchronized(this.stack) {
         for(int i = 0; i < this.stack.size(); ++i) {
            // Events of any type other than ACTION_HISTR reach every screen from bottom to top. An
            // ACTION_HISTR event reaches only the top screen, and only when its code is
            // ACTION_UNDERSCORE_THIS.
            if (event.type != ActionCodes.ACTION_HISTR || event.code == ActionCodes.ACTION_UNDERSCORE_THIS && i == this.stack.size() - 1) {
               ((Widget)this.stack.elementAt(i)).handleEvent(event);
            }
         }

      }
   }

   private void positionWidget(Widget widget) {
      // Bits 0-1 of flags pick horizontal alignment: 1 left, 2 right, 3 centred, and 0 leaves
      // left2 unchanged.
      switch(widget.flags & 3) {
      case 1:
         widget.left2 = 0;
         break;
      case 2:
         widget.left2 = this.width3 - widget.width3;
         break;
      case 3:
         widget.left2 = (this.width3 - widget.width3) / 2;
      }

      // Bits 2-3 pick vertical alignment: 4 places the top at getContentHeight, 8 puts the bottom
      // getHeight2 above the lower edge, 12 centres between those margins, and 0 leaves top2
      // unchanged.
      switch(widget.flags & 12) {
      case 4:
         widget.top2 = widget.getContentHeight();
         break;
      case 8:
         widget.top2 = this.height4 - widget.height4 - widget.getHeight2();
         break;
      case 12:
         widget.top2 = widget.getContentHeight() + (this.height4 - widget.height4 - widget.getContentHeight() - widget.getHeight2()) / 2;
      }

      // Offsets up to 100 are percentages of this size, above 100 percentages of the free space
      if (widget.minWidth <= 0) {
         // A zero or negative value is a plain pixel shift in the opposite sign, so -20 moves the
         // widget 20 right.
         widget.left2 -= widget.minWidth;
      } else if (widget.minWidth <= 100) {
         widget.left2 += this.width3 * widget.minWidth / 100;
      } else {
         // Example: width3 800, widget 200 wide and minWidth 150 add (800-200)*50/100 = 300, while
         // minWidth 50 would add 800*50/100 = 400.
         widget.left2 += (this.width3 - widget.width3) * (widget.minWidth - 100) / 100;
      }

      if (widget.minHeight <= 0) {
         widget.top2 -= widget.minHeight;
      } else if (widget.minHeight <= 100) {
         widget.top2 += this.height4 * widget.minHeight / 100;
      } else {
         widget.top2 += (this.height4 - widget.height4) * (widget.minHeight - 100) / 100;
      }

      // flagN shifts the widget down after all other offsets.
      widget.top2 += widget.flagN;
      if (this.lastLeft != widget.left2 || this.lastTop != widget.top2 || this.lastWidth != widget.width3 || this.lastHeight != widget.height4) {
         this.lastLeft = widget.left2;
         this.lastTop = widget.top2;
         this.lastWidth = widget.width3;
         this.lastHeight = widget.height4;
      }

   }

   /**
    * Hit-tests the top screen first and returns it when the point is inside. On a miss, the top
    * screen's mode decides the outcome; null means the press goes to no screen.
    */
   public Widget findScreenAt(int x, int y) {
      synchronized(this.stack) {
         Widget found;
         if (this.stack.isEmpty()) {
            found = null;
         } else {
            found = (Widget)this.stack.lastElement();
            if (!found.containsPoint(x, y)) {
               int i;
               switch(found.mode) {
               // Mode 0: the highest screen containing the point wins and is raised to the top;
               // null when none contains it.
               case 0:
                  found = null;

                  for(i = 0; i < this.stack.size(); ++i) {
                     Widget candidate = (Widget)this.stack.elementAt(i);
                     if (candidate.containsPoint(x, y)) {
                        found = candidate;
                     }
                  }

                  if (found == null) {
                     found = null;
                  } else {
                     this.bringToFront(found);
                  }
                  break;
               // Mode 1: a press outside removes the top screen and hit-tests again against the
               // new top. The retry's result is not used and this call returns null.
               case 1:
                  this.pop();
                  this.findScreenAt(x, y);
                  found = null;
                  break;
               // Mode 2: presses outside are swallowed.
               case 2:
                  found = null;
                  break;
               // Mode 3: a press above the screen's top edge closes it, posts ACTION_RESB2S and
               // hides the keyboard. Then the highest screen containing the point is returned
               // without being raised.
               case 3:
                  if (y < found.top2) {
                     this.pop();
                     GameMain.instance.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_RESB2S, (Object)null));
                     MainActivity.instance.hideKeyboard();
                  }

                  found = null;

                  for(i = 0; i < this.stack.size(); ++i) {
                     Widget candidate = (Widget)this.stack.elementAt(i);
                     if (candidate.containsPoint(x, y)) {
                        found = candidate;
                     }
                  }

                  if (found == null) {
                     found = null;
                  }
                  break;
               default:
                  if (found.mode == 2) {
                     this.bringToFront(found);
                  }
               }
            }
         }

         return found;
      }
   }

   /**
    * Removes every screen of the given kind, calling arrange on each before it goes. If the stack
    * is not empty but nothing matches, stateCode and action are still set.
    */
   public void setLimit(int kind) {
      synchronized(this.stack) {
         if (this.stack.isEmpty()) {
            return;
         }

         // The index steps back after each removal so the next element is still checked.
         // closingScreen keeps only the last match.
         for(int i = 0; i < this.stack.size(); ++i) {
            if (((Widget)this.stack.elementAt(i)).getKind() == kind) {
               this.closingScreen = (Widget)this.stack.elementAt(i);
               this.closingScreen.arrange();
               this.stack.removeElementAt(i);
               --i;
            }
         }
      }

      GameMain.stateCode = 7;
      this.action = ACTION_GET_LIMIT;
      this.accrueResources();
   }

   /**
    * While C_Canvas.listenerActive is set and a target exists, the captured pointer target gets
    * the event; otherwise the top screen does. An empty stack ignores it.
    */
   public void dispatchEvent(Element2 event) {
      synchronized(this.stack) {
         if (!this.stack.isEmpty()) {
            if (C_Canvas.listenerActive && this.pointerTarget != null) {
               this.pointerTarget.handleEvent(event);
            } else {
               ((Widget)this.stack.lastElement()).handleEvent(event);
            }
         }

      }
   }

   public void drawDimOverlay(Element2 event, Widget widget, float alpha, int index) {
      // The bottom screen (index 0) never gets a dim layer, and only paint events draw one.
      if (index != 0 && event.type == ActionCodes.ACTION_PAINT && isDrawable(widget)) {
         // Example: dimAlpha 0.8 and alpha 1 give (int)204 as the top byte, so with dimColor 0 the
         // fill is 0xCC000000. Low-quality mode uses a fixed colour instead.
         int color = C_Canvas.getIL().isLowQuality() ? 16777215 : dimColor | ((int)(dimAlpha * alpha * 255.0F) << 24);
         // Fills the whole stack area before the screen paints, darkening everything drawn below
         // it.
         event.view.screen.fillRect(0, 0, this.width3, this.height4, color);
      }

   }

   public void push(Widget widget) {
      this.pushScreen(widget, true);
   }

   public void pushScreen(Widget widget, boolean resetCombo) {
      synchronized(this.stack) {
         // With resetCombo, pushing a BoardView also clears the focused combo box.
         if (resetCombo && widget instanceof BoardView) {
            ComboBox.focusedCombo = null;
         }

         this.stack.addElement(widget);
         // Only the new top and the screen under it are positioned.
         this.updateLayout();
         // Mode 3 screens keep the keyboard open.
         if (widget.mode != 3) {
            MainActivity.instance.hideKeyboard();
         }
      }

      GameMain.stateCode = 5;
      this.action = ACTION_PUSH;
      this.accrueResources();
      // Drops any closing screen so it no longer paints over the new one.
      this.closingScreen = null;
      widget.relayout();
   }

   /**
    * A null window does nothing. The window is removed only while it is on top, but action 222 and
    * the accrual check happen whenever the stack was not empty.
    */
   public void setSmileyOverride(BackgroundWindow window) {
      if (window != null) {
         synchronized(this.stack) {
            if (this.stack.isEmpty()) {
               return;
            }

            if (this.stack.lastElement() == window) {
               this.closingScreen = window;
               this.closingScreen.arrange();
               this.stack.removeElement(window);
            }
         }

         this.action = 222;
         this.accrueResources();
      }

   }

   public void popIfOverlay() {
      synchronized(this.stack) {
         // Pops only when the top screen is a BoardView.
         if (!this.stack.isEmpty() && this.stack.lastElement() instanceof BoardView) {
            this.pop();
         }
      }

   }

   public void pop() {
      synchronized(this.stack) {
         if (this.stack.isEmpty()) {
            return;
         }

         this.closingScreen = (Widget)this.stack.lastElement();
         // arrange runs before removal, and the removed screen stays as closingScreen for the
         // paint path.
         this.closingScreen.arrange();
         this.stack.removeElement(this.closingScreen);
      }

      GameMain.stateCode = 6;
      this.action = ACTION_POP;
      this.accrueResources();
   }

   /**
    * Pops until only the bottom screen remains. Each pop updates closingScreen and runs the
    * accrual check, so the last screen removed is the one left closing.
    */
   public void getSmileyOverride() {
      while(this.stack.size() > 1) {
         this.pop();
      }

   }

   @Override
   public void handleEvent(Element2 event) {
      // Shifts the event into this widget's coordinates; the finally block reverses it on every
      // exit, including early returns and exceptions.
      event.setPosition(this.left2, this.top2);

      try {
         if (event.type == ActionCodes.ACTION_ADDDIL) {
            Object added = event.value;
            // A factory is resolved by letting it fill a holder, and the holder's key is then
            // treated as the screen to add.
            if (added instanceof ObjectFactory) {
               Element2 holder = new Element2();
               ((ObjectFactory)added).handleEvent(holder);
               added = holder.key;
            }

            if (added instanceof StringValue) {
               // Strings and markup pages are wrapped in a new BackgroundWindow; widgets are
               // pushed as they are.
               this.push(new BackgroundWindow(((StringValue)added).value));
            } else if (added instanceof MarkupPage) {
               this.push(new BackgroundWindow((MarkupPage)added));
            } else if (added instanceof Widget) {
               if (added instanceof BoardView) {
                  ((BoardView)added).width3 = this.width3 >> 1;
               }

               this.push((Widget)added);
            } else {
               DebugUtil.logMessage(this, "xcP.iMsgName==S_Constants.MSG_ADD_DIAL \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043fa\u0440\u0430\u043c\u0435\u0442\u0440 " + DebugUtil.describe(event.value));
            }

            return;
         }

         if (event.type == ActionCodes.ACTION_CLOSE) {
            // An IntValue closes every screen of that kind; any other value closes only the top.
            if (event.value instanceof IntValue) {
               this.setLimit(((IntValue)event.value).value);
            } else {
               this.pop();
            }

            return;
         }

         if (event.type == ActionCodes.ACTION_CLOSX) {
            this.getSmileyOverride();
            return;
         }

         if (event.type == ActionCodes.ACTION_CLOSD) {
            this.getLimit();
            return;
         }

         if (event.type == ActionCodes.ACTION_MDOWN && event.view != null) {
            // The press picks the target from the event's position. A null result leaves
            // pointerTarget null, so the following moves are dropped.
            this.pointerTarget = this.findScreenAt(event.getAvailableWidth(), event.getAvailableHeight());
            if (this.pointerTarget != null) {
               this.dispatchEvent(event);
            }
            return;
         }

         // By operator precedence the BOOL_TRUE_1 check applies only to clicks; moves and releases
         // always qualify, but reach only a captured target.
         if (event.type == ActionCodes.ACTION_MMOVE || event.type == ActionCodes.ACTION_MUP || event.type == ActionCodes.ACTION_MCLICK && event.value.equals(ActionCodes.BOOL_TRUE_1)) {
            if (this.pointerTarget != null && event.view != null) {
               this.dispatchEvent(event);
            }
            return;
         }

         if (event.type == ActionCodes.ACTION_ALL) {
            // Adopts the new size and then falls through, so the same event still reaches the
            // screens below.
            this.width3 = this.alignedWidthOf(event);
            this.height4 = this.alignedHeightOf(event);
         }

         // MOS-coded events go to one screen only, other codes except VIS are broadcast, and VIS
         // events take the layered path below.
         if (event.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
            this.dispatchEvent(event);
            return;
         }

         if (event.code != ActionCodes.ACTION_UNDERSCORE_VIS) {
            this.broadcastEvent(event);
            return;
         }

         synchronized(this.stack) {
            // Start at the topmost full-size screen that covers everything below it
            int index = this.stack.size() - 1;

            // Stops at the highest screen that is enabled and exactly covers this area, because
            // screens under it are hidden. Example: with a full-size enabled screen at 1 and a
            // small dialog at 2, index stops at 1 and screen 0 is skipped; if none qualifies,
            // index ends at 0.
            while(index > 0 && (((Widget)this.stack.elementAt(index)).left2 != 0 || ((Widget)this.stack.elementAt(index)).top2 != 0 || ((Widget)this.stack.elementAt(index)).width3 != this.width3 || ((Widget)this.stack.elementAt(index)).height4 != this.height4 || !((Widget)this.stack.elementAt(index)).isEnabled2())) {
               --index;
            }

            // Every screen from index up to the one below the top gets its dim layer (except index
            // 0) and then handles the event.
            for(; index < this.stack.size() - 1; ++index) {
               Widget below = (Widget)this.stack.elementAt(index);
               this.drawDimOverlay(event, below, 1.0F, index);
               below.handleEvent(event);
               // A BackgroundWindow whose getSmileyOverride is true and whose isEnabled is not 100
               // ends painting there. The top screen is then not painted, because index stays
               // below it.
               if (event.type == ActionCodes.ACTION_PAINT && below instanceof BackgroundWindow && ((BackgroundWindow)below).getSmileyOverride() && ((BackgroundWindow)below).isEnabled() != 100) {
                  break;
               }
            }

            // Reached only when the loop ran to the top. On an empty stack index is -1, and the
            // isEmpty check skips this.
            if (index >= this.stack.size() - 1 && !this.stack.isEmpty()) {
               Widget top = (Widget)this.stack.lastElement();
               // When painting with no screen closing, the top's getScale sets the dim alpha and
               // the screen state is saved and restored around its paint. Otherwise full alpha is
               // used.
               if (event.type == ActionCodes.ACTION_PAINT && this.closingScreen == null) {
                  this.drawDimOverlay(event, top, top.getScale(), index);
                  GameMain.instance.screen.saveState();

                  try {
                     top.handleEvent(event);
                  } finally {
                     GameMain.instance.screen.restoreState();
                  }
               } else {
                  this.drawDimOverlay(event, top, 1.0F, index);
                  top.handleEvent(event);
               }
            }

            // A screen that was just removed keeps being drawn until it reports itself done
            if (this.closingScreen != null && (event.type == ActionCodes.ACTION_PAINT || event.type == ActionCodes.ACTION_MCLICK)) {
               // A closing screen whose isFocusable returns true is finished, and the reference is
               // dropped.
               if (this.closingScreen.isFocusable()) {
                  this.closingScreen = null;
               } else {
                  Widget closing = this.closingScreen;
                  float scale = this.closingScreen.getScale();
                  // Raising index lets the layer under the closing screen be dimmed. On an empty
                  // stack index becomes 0, so no dim layer is drawn.
                  ++index;
                  this.drawDimOverlay(event, closing, scale, index);
                  GameMain.instance.screen.saveState();

                  try {
                     this.closingScreen.handleEvent(event);
                  } finally {
                     GameMain.instance.screen.restoreState();
                  }
               }
            }

            return;
         }
      } finally {
         event.setPosition(-this.left2, -this.top2);
      }
   }

   /**
    * Returns the number of screens on the stack.
    */
   public int isEnabled() {
      synchronized(this.stack) {
         return this.stack.size();
      }
   }

   public boolean isVisible() {
      // True when the top screen is a BoardView.
      return !this.stack.isEmpty() && this.stack.lastElement() instanceof BoardView;
   }

   /**
    * Removes consecutive mode 1 screens from the top and stops at the first screen of another
    * mode. The last one removed becomes closingScreen.
    */
   public void getLimit() {
      synchronized(this.stack) {
         if (this.stack.isEmpty()) {
            return;
         }

         while(!this.stack.isEmpty() && ((Widget)this.stack.lastElement()).mode == 1) {
            this.closingScreen = (Widget)this.stack.lastElement();
            this.closingScreen.arrange();
            this.stack.removeElement(this.closingScreen);
         }
      }

      this.action = 4;
      this.accrueResources();
   }

   public boolean isTopProgressReady() {
      synchronized(this.stack) {
         boolean result;
         // Needs at least two screens and a BackgroundWindow on top; the result is that window's
         // isVisible.
         if (this.stack.size() < 2) {
            result = false;
         } else {
            Widget top = (Widget)this.stack.lastElement();
            if (top instanceof BackgroundWindow) {
               result = ((BackgroundWindow)top).isVisible();
            } else {
               result = false;
            }
         }

         return result;
      }
   }

   /**
    * Removes everything without calling arrange or setting closingScreen, so these screens are not
    * painted as closing. The accrual check on an empty stack does nothing.
    */
   public void clear() {
      synchronized(this.stack) {
         this.stack.removeAllElements();
      }

      this.accrueResources();
   }

   public boolean isEmpty() {
      synchronized(this.stack) {
         return this.stack.isEmpty();
      }
   }

   /**
    * The kind of the screen on top, or 0 when there is none.
    */
   public int getId() {
      synchronized(this.stack) {
         return this.stack.isEmpty() ? 0 : ((Widget)this.stack.lastElement()).getKind();
      }
   }

   public void updateLayout() {
      synchronized(this.stack) {
         if (!this.stack.isEmpty()) {
            this.positionWidget((Widget)this.stack.lastElement());
            if (this.stack.size() > 1) {
               this.positionWidget((Widget)this.stack.get(this.stack.size() - 2));
            }
         }

      }
   }

   public boolean isTopProgressDone() {
      synchronized(this.stack) {
         boolean result;
         // Unlike isTopProgressReady, a single screen is enough here; the result is the top
         // BackgroundWindow's getLimit.
         if (this.stack.isEmpty()) {
            result = false;
         } else {
            Widget top = (Widget)this.stack.lastElement();
            if (top instanceof BackgroundWindow) {
               result = ((BackgroundWindow)top).getLimit();
            } else {
               result = false;
            }
         }

         return result;
      }
   }

   @Override
   public void arrange() {
   }

   @Override
   public void relayout() {
   }

   @Override
   public app.serial.Widget getLeft() {
      // Delegates to the top screen, or returns null when the stack is empty; getRight2 works the
      // same way.
      synchronized(this.stack) {
         app.serial.Widget command;
         if (this.stack.isEmpty()) {
            command = null;
         } else {
            command = ((Widget)this.stack.lastElement()).getLeft();
         }

         return command;
      }
   }

   @Override
   public app.serial.Widget getRight2() {
      synchronized(this.stack) {
         app.serial.Widget command;
         if (this.stack.isEmpty()) {
            command = null;
         } else {
            command = ((Widget)this.stack.lastElement()).getRight2();
         }

         return command;
      }
   }

   /**
    * The stack itself is always finished when closing, always enabled and drawn at full scale.
    */
   @Override
   public boolean isFocusable() {
      return true;
   }

   @Override
   public boolean isEnabled2() {
      return true;
   }

   @Override
   public float getScale() {
      return 1.0F;
   }

   /**
    * Runs after each stack change. When the top's kind equals globalFrameKind and an absence is
    * being timed, values are refilled. When another screen is on top and no time is stored, the
    * current time is stored. Exceptions are printed and logged, not thrown.
    */
   public void accrueResources() {
      try {
         if (!this.stack.isEmpty()) {
            Widget top = (Widget)this.stack.lastElement();
            if (top.getKind() == globalFrameKind) {
               if (leaveTime != -1L) {
                  try {
                     // Refill each rv value by its ra rate per hour spent away, capped at rm
                     for(int i = 0; i < 5; ++i) {
                        IntValue curVal = (IntValue)HashStoreHandler.sharedTable.get(new Integer(resourceValueKeys[i]));
                        IntValue maxVal = (IntValue)HashStoreHandler.sharedTable.get(new Integer(resourceMaxKeys[i]));
                        IntValue rateVal = (IntValue)HashStoreHandler.sharedTable.get(new Integer(resourceRateKeys[i]));
                        // A missing entry counts as 0, so a resource with no stored maximum is
                        // capped at 0.
                        if (curVal == null) {
                           curVal = new IntValue(0);
                        }

                        if (maxVal == null) {
                           maxVal = new IntValue(0);
                        }

                        if (rateVal == null) {
                           rateVal = new IntValue(0);
                        }

                        // The multiplication is done in long before dividing, so part hours count.
                        // Example: value 10, rate 6, 30 minutes away gives 10 + 6*1800000/3600000
                        // = 13; with a stored maximum of 12 the result is 12.
                        int amount = (int)((long)curVal.value + (long)rateVal.value * (System.currentTimeMillis() - leaveTime) / 3600000L);
                        if (amount > maxVal.value) {
                           amount = maxVal.value;
                        }

                        HashStoreHandler.sharedTable.put(new Integer(resourceValueKeys[i]), new IntValue(amount));
                     }

                     // Notifies the top screen that the stored values changed.
                     top.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.encode("updvx"), (Object)null));
                  } finally {
                     // Clearing leaveTime in finally, even when the refill fails, means each
                     // return to the global frame refills at most once.
                     leaveTime = -1L;
                  }
               }
            } else if (leaveTime == -1L) {
               leaveTime = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         ErrorFile.logger.log(e);
      }

   }

   static {
      // Each key array has five entries, matching the loop bound in accrueResources.
      dimAlpha = 0.8F;
      dimColor = 0;
      globalFrameKind = ActionCodes.encode("glbFrm");
      resourceValueKeys = new int[]{ActionCodes.encode("rv0"), ActionCodes.encode("rv1"), ActionCodes.encode("rv2"), ActionCodes.encode("rv3"), ActionCodes.encode("rv4")};
      resourceMaxKeys = new int[]{ActionCodes.encode("rm0"), ActionCodes.encode("rm1"), ActionCodes.encode("rm2"), ActionCodes.encode("rm3"), ActionCodes.encode("rm4")};
      resourceRateKeys = new int[]{ActionCodes.encode("ra0"), ActionCodes.encode("ra1"), ActionCodes.encode("ra2"), ActionCodes.encode("ra3"), ActionCodes.encode("ra4")};
      leaveTime = -1L;
   }
}
