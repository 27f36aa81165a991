/*
 * Shows one quest panel at a time, sliding in from the right edge, and swaps panels by sliding the
 * old one out first. updateFromInput reads a script group and an id, then either builds a pending
 * panel for a new id or sets the state to open or close. render promotes the pending panel once no
 * panel is shown and runs layout on ACTION_ALL or on the first paint after a change. It also moves
 * the panel by frame time; a finished slide-out drops the panel so the next render can promote the
 * pending one.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.layout.BlankSize;
import app.layout.NullSize;
import app.layout.RelativeSize;
import app.serial.Widget;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;

public class QuestHelper
{
  public static boolean english = false;

  private ToggleWidget panel;
  private ToggleWidget pendingPanel;
  private int          screenHeight;
  private int          screenWidth;

  /**
   * Resting x of a shown panel; layoutPanel recomputes it on every layout pass.
   */
  private int panelOffset;

  private final byte stateIdle = 0;
  private final byte stateOpening = 1;
  private final byte stateClosing = 2;
  private final byte stateOpen = 3;

  /**
   * stateOpen marks a panel parked off screen at screenWidth + 1, or no panel at all. stateOpening
   * and stateClosing slide the panel, and stateIdle pins it at panelOffset.
   */
  private byte       state;
  private int        currentId;
  private int        pendingId;
  private int        lastFrameStamp;
  private boolean    needsLayout;

  public QuestHelper()
  {
    state = stateOpen;
    currentId = -1;
    pendingId = -1;
    lastFrameStamp = -1;
    needsLayout = false;

  }

  private ToggleWidget createPanel(PGroup script)
  {
    ToggleWidget toggle = new ToggleWidget();

    toggle.normalImage = null;
    toggle.pressedImage = null;
    toggle.hoverImage = null;
    
    String suffix = QuestHelper.english ? "eng" : "ru";

    // Button cells are 9% of the shorter screen side; for example, 1080 * 9 / 100 = 97 pixels.
    int margin1 = Math.min(C_Canvas.screenSize.x, C_Canvas.screenSize.y) * 9 / 100;

    toggle.addFlows("-");

    toggle.getChild(0).background = new NullSize("!Style/questhelper/inner.png");
    toggle.getChild(0).addTiles("- # -");
    // The inner row gets a small negative top, with the same value as its height: 1080 * 0.0046296
    // = 4.99 truncates to 4, giving -4.
    toggle.getChild(0).top = -(int) (Math.min(C_Canvas.screenSize.x, C_Canvas.screenSize.y) * 0.0046296f);
    toggle.getChild(0).height = toggle.getChild(0).top;
    toggle.getChild(0).getChild(0).background = new BlankSize("!Style/questhelper/quest_button.png");
    toggle.getChild(0).getChild(0).setHorizontalPixels(margin1);
    toggle.getChild(0).getChild(0).setVerticalPixels(margin1);

    PGroup proceedButton = new PGroup();
    proceedButton.setBackground(new RelativeSize("!Style/questhelper/quest_text_" + suffix + ".png").setFraction(0.075f));

    toggle.getChild(0).getChild(0).addChildDefault(proceedButton);

    toggle.getChild(0).getChild(2).background = new BlankSize("!Style/questhelper/action_button.png");
    toggle.getChild(0).getChild(2).script = script.script;
    toggle.getChild(0).getChild(2).setHorizontalPixels(margin1);
    toggle.getChild(0).getChild(2).setVerticalPixels(margin1);

    PGroup toggleText = new PGroup();
    toggleText.setBackground(new RelativeSize("!Style/questhelper/proceed_text_" + suffix + ".png").setFraction(0.075f));
    toggle.getChild(0).getChild(2).addChildDefault(toggleText);

    toggle.getChild(0).getChild(1).addChildDefault(script);

    return toggle;
  }

  private void positionPanel()
  {
    // Runs on every paint after any layout pass, so its extra 15-pixel gap above the secondary
    // offset overrides the value layoutPanel sets.
    if (GameMain.instance.getSecondaryOffset() > 0)
      panel.top2 = screenHeight - GameMain.instance.getSecondaryOffset() - panel.height4 - 15;
    else if (screenWidth > screenHeight)
      panel.top2 = screenHeight * 5 / 8;
    else
      panel.top2 = screenHeight * 3 / 4;
  }

  private void renderOpening(Element2 inputEvent)
  {
    // Temporarily turns the paint event into a layout event so the panel measures itself, then
    // restores the type so the rest of render paints.
    inputEvent.type = ActionCodes.ACTION_ALL;
    layoutPanel(inputEvent);
    inputEvent.type = ActionCodes.ACTION_PAINT;

    needsLayout = false;
  }

  private boolean isLandscape()
  {
    boolean widescreen = screenWidth > screenHeight;
    return widescreen;
  }

  private void layoutPanel(Element2 inputEvent)
  {
    panel.handleEvent(inputEvent);
    // In landscape the panel rests one screen height in from the right edge; otherwise it rests
    // its own width in. For example, 1920x1080 gives 1920 - 1080 = 840.
    panelOffset = screenWidth - (isLandscape() ? screenHeight : panel.getWidth());
    // Each cell's first child is centered vertically: a cell 100 high with a child 40 high gives
    // top2 = 30.
    Widget questText = panel.getChild(0).getChild(0).children.getItem(0);
    questText.top2 = (panel.getChild(0).getChild(0).getHeight() - questText.getHeight()) / 2;
    Widget questAction = panel.getChild(0).getChild(1).children.getItem(0);
    questAction.top2 = (panel.getChild(0).getChild(1).getHeight() - questAction.getHeight()) / 2;
    Widget proceedButton = panel.getChild(0).getChild(2).children.getItem(0);
    proceedButton.top2 = (panel.getChild(0).getChild(2).getHeight() - proceedButton.getHeight()) / 2;

    if (GameMain.instance.getSecondaryOffset() > 0)
      panel.top2 = screenHeight - GameMain.instance.getSecondaryOffset() - panel.height4;
    else if (screenWidth > screenHeight)
      panel.top2 = screenHeight * 5 / 8;
    else
      panel.top2 = screenHeight * 3 / 4;

    if (state == stateOpen && panel != null && needsLayout)
    {
      panel.left2 = screenWidth + 1;
      state = stateOpening;
    }
  }

  private boolean checkScreenChanged()
  {
    boolean changed = false;

    // Viewport size is read again after each size change, and a new count reports the screen as
    // changed.
    if (lastFrameStamp != tordania.core.ContextManager.getSizeChangeCount())
    {
      screenWidth = tordania.camera.Camera.getViewport()[2];
      screenHeight = tordania.camera.Camera.getViewport()[3];
      lastFrameStamp = tordania.core.ContextManager.getSizeChangeCount();

      changed = true;
    }

    return changed;
  }

  private void clearPending()
  {
    pendingPanel = null;
    pendingId = -1;
  }

  /**
   * Forgets the shown and pending panels and both ids at once, with no slide-out.
   */
  public void reset()
  {
    panel = null;
    currentId = -1;
    pendingPanel = null;
    pendingId = -1;
    state = stateOpen;
  }

  public void render(Element2 inputEvent)
  {
    if (HelpBarrier.instance.isActive())
      return;

    // With no shown panel, a pending panel for the current id is dropped. Otherwise the pending
    // panel becomes the shown one: it is registered with the canvas, parked off the right edge and
    // marked for layout.
    if (panel == null)
    {
      // No open panel
      if (pendingPanel != null)
        if (currentId == pendingId)
        {
          clearPending();
          if (state == stateClosing)
            state = stateOpening;
        }

      if (pendingPanel == null)
        return;

      panel = pendingPanel;
      currentId = pendingId;
      pendingId = -1;
      pendingPanel = null;
      C_Canvas.addListener(panel);
      panel.left2 = screenWidth + 1;
      state = stateOpen;

      needsLayout = true;
    }
    else
    {
      // A pending panel arriving while one is shown starts the slide-out; the swap happens on the
      // render after the old panel is dropped.
      if (pendingPanel != null)
        state = stateClosing;
    }

    float parentScrollX;
    float parentScrollY;

    // The parent view's scroll is undone so the panel stays fixed on screen. The finally block
    // restores the scroll even on the early returns.
    if (inputEvent.view != null && inputEvent.view.screen != null)
    {
      parentScrollX = inputEvent.view.screen.getTravelX();
      parentScrollY = inputEvent.view.screen.getTravelY();
      inputEvent.view.screen.translate(-parentScrollX, -parentScrollY);
    }
    else
      parentScrollX = parentScrollY = 0;

    try
    {
      if (inputEvent.view != null && inputEvent.view.screen != null && isLandscape())
      {
        // no adjustment is made for scrolled landscape views
      }

      if (checkScreenChanged())
        needsLayout = true;

      if (inputEvent.type == ActionCodes.ACTION_ALL)
      {
        layoutPanel(inputEvent);
        needsLayout = false;
      
        return;
      }
      
      if(inputEvent.type == ActionCodes.ACTION_PAINT && needsLayout)
        renderOpening(inputEvent);

      if (inputEvent.type == ActionCodes.ACTION_PAINT)
        positionPanel();

      if (state == stateOpening)
      {
        // The slide step scales with frame time and screen size: a delta of 16 with a shorter side
        // of 1080 gives 16 * 1080 / 500 = 34 pixels.
        panel.left2 -= (int) (tordania.core.GameUtil.getDeltaTime() * Math.min(screenWidth, screenHeight) / 500);
        if (panel.left2 <= panelOffset)
        {
          panel.left2 = panelOffset;
          state = stateIdle;
        }
      }
      else if (state == stateClosing)
      {
        panel.left2 += (int) (tordania.core.GameUtil.getDeltaTime() * Math.min(screenWidth, screenHeight) / 500);
        // Once fully off screen the panel is dropped and currentId is cleared, so the next render
        // can promote a pending panel. The return skips handleEvent on the dropped panel.
        if (panel.left2 >= screenWidth + 1)
        {
          panel.left2 = screenWidth + 1;
          state = stateOpen;
          panel = null;
          currentId = -1;

          return;
        }
      }
      else if (state == stateIdle)
        panel.left2 = panelOffset;

      // Idle panels were re-pinned to panelOffset just above, so a relayout moves them at once.
      // Every state that reaches this line passes the event to the panel.
      panel.handleEvent(inputEvent);
    }
    finally
    {
      if (inputEvent.view != null && inputEvent.view.screen != null)
        inputEvent.view.screen.translate(parentScrollX, parentScrollY);
    }
  }

  public void updateFromInput(Element2 inputEvent)
  {
    // A null value or an empty list clears the pending panel and, unless no panel is shown, starts
    // a slide-out.
    if (inputEvent.value == null)
    {
      pendingPanel = null;
      pendingId = -1;
      if (state != stateOpen)
        state = stateClosing;
    }

    ValueList valueList = (ValueList) inputEvent.value;
    if (valueList == null || valueList.size() == 0)
    {
      pendingPanel = null;
      pendingId = -1;
      if (state != stateOpen)
        state = stateClosing;
    }
    else
    {
      PGroup panelGui = (PGroup) valueList.get(0);
      int Id = valueList.getIntValue(1);
      
      // The shown id arriving again cancels a different pending panel and slides the shown one
      // back in, unless it is already idle.
      if(Id == currentId)
      {
        if(Id != pendingId && pendingId != -1)
        {
          clearPending();
          state = stateOpening;
        }
        if(state != stateIdle)
          state = stateOpening;
      }
      else if(Id != pendingId)
      {
        // A new id builds its pending panel once; repeats of the same pending id are ignored.
        pendingPanel = createPanel(panelGui);
        pendingId = Id;
      }
    }
  }
}
