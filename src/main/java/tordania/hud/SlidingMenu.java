/*
 * Keeps two columns of toggle widgets pinned to the left and right screen edges and slides them in
 * or out together. The columns come from a value list holding a left head, a right head, and
 * optional lists of further left and right items. setEvent queues a new list that replaces the
 * columns at the next layout event. draw lays items out on ACTION_ALL, advances the slide on
 * ACTION_PAINT, and forwards events to the items unless they are fully hidden.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;
import tordania.scene.WorldScreen;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu
{
  private List leftItems;
  private List rightItems;

  private Element2 pendingEvent;

  /**
   * 0 is shown, 1 sliding in, 2 sliding out and 3 hidden; the menu starts hidden.
   */
  private byte  slideState = 3;
  private int   frameStamp = -1;

  private long  lastTime;
  /**
   * Pixels per unit of getLastFrameTime. It stays 0 until the first layout event sizes the screen,
   * so no slide moves before then.
   */
  private float speed;

  private int       screenHeight;
  private int       screenWidth;
  
  private boolean skipNextFrame;

  public SlidingMenu(Element2 inputEvent)
  {
    skipNextFrame = false;
    leftItems = new ArrayList<ToggleWidget>();
    rightItems = new ArrayList<ToggleWidget>();
    collectItems(inputEvent);

    lastTime = tordania.core.GameUtil.getLastFrameTime();
  }

  private void animateSlide()
  {
    int topMargin = GameMain.instance.getPrimaryOffset();
    float timeLeft = GameMain.instance.getTimeLeft();

    long currentTime = tordania.core.GameUtil.getLastFrameTime();

    // The columns show while a primary offset or time left exists and the world screen is in state
    // 0; otherwise they hide.
    if ((topMargin > 0 || (timeLeft > 0)) && WorldScreen.getInstance() != null && WorldScreen.getInstance().getState() == 0)
    {
      // The right column starts at the same top as the left, captured here before the left loop
      // advances topMargin.
      int top = topMargin;

      for (int i = 0; i < leftItems.size(); i++)
      {
        ((ToggleWidget) leftItems.get(i)).top2 = topMargin;
        topMargin += ((ToggleWidget) leftItems.get(i)).height4;
      }

      for (int i = 0; i < rightItems.size(); i++)
      {
        ((ToggleWidget) rightItems.get(i)).top2 = top;
        top += ((ToggleWidget) rightItems.get(i)).height4;
      }

      if (slideState == 0)
      {
        for (int i = 0; i < leftItems.size(); i++)
          ((ToggleWidget) leftItems.get(i)).left2 = 0;

        for (int i = 0; i < rightItems.size(); i++)
          ((ToggleWidget) rightItems.get(i)).left2 = screenWidth - ((ToggleWidget) rightItems.get(i)).width3;
      }
      else
      {
        slideState = 1;
        // Both columns move by elapsed time times speed; for example, 16 units at speed 1.92 give
        // 30 pixels.
        int shift = (int) ((currentTime - lastTime) * speed);
        for (int i = 0; i < leftItems.size(); i++)
          ((ToggleWidget) leftItems.get(i)).left2 += shift;
        for (int i = 0; i < rightItems.size(); i++)
          ((ToggleWidget) rightItems.get(i)).left2 -= shift;

        // The slide ends when either head reaches its resting x, and every item is then snapped to
        // its resting x.
        if ((leftItems.get(0) != null && ((ToggleWidget) leftItems.get(0)).left2 >= 0) || (rightItems.get(0) != null && ((ToggleWidget) rightItems.get(0)).left2 <= screenWidth - ((ToggleWidget) rightItems.get(0)).width3))
        {
          for (int i = 0; i < leftItems.size(); i++)
            ((ToggleWidget) leftItems.get(i)).left2 = 0;
          for (int i = 0; i < rightItems.size(); i++)
            ((ToggleWidget) rightItems.get(i)).left2 = screenWidth - ((ToggleWidget) rightItems.get(i)).width3;

          slideState = 0;
        }
      }
    }
    else
    {
      if (slideState == 3)
      {
        for (int i = 0; i < leftItems.size(); i++)
          ((ToggleWidget) leftItems.get(i)).left2 = -((ToggleWidget) leftItems.get(i)).width3;
        for (int i = 0; i < rightItems.size(); i++)
          ((ToggleWidget) rightItems.get(i)).left2 = screenWidth;
      }
      else
      {
        slideState = 2;
        int shift = (int) ((currentTime - lastTime) * speed);
        for (int i = 0; i < leftItems.size(); i++)
          ((ToggleWidget) leftItems.get(i)).left2 -= shift;
        for (int i = 0; i < rightItems.size(); i++)
          ((ToggleWidget) rightItems.get(i)).left2 += shift;

        if ((rightItems.get(0) != null && ((ToggleWidget) rightItems.get(0)).left2 >= screenWidth) || (leftItems.get(0) != null && ((ToggleWidget) leftItems.get(0)).left2 <= -((ToggleWidget) leftItems.get(0)).width3))
        {
          for (int i = 0; i < leftItems.size(); i++)
            ((ToggleWidget) leftItems.get(i)).left2 = -((ToggleWidget) leftItems.get(i)).width3;
          for (int i = 0; i < rightItems.size(); i++)
            ((ToggleWidget) rightItems.get(i)).left2 = screenWidth;

          slideState = 3;
        }
      }
    }

    // lastTime advances on every call, including resting ones, so a new slide never counts time
    // spent at rest.
    lastTime = currentTime;
  }

  private void flushPendingEvent()
  {
    if (pendingEvent != null)
    {
      collectItems(pendingEvent);
      pendingEvent = null;
    }
  }

  /**
   * Expects at least a left and a right head. Every item is registered as a canvas listener, and
   * the slide clock restarts.
   */
  private void collectItems(Element2 inputEvent)
  {
    leftItems.clear();
    rightItems.clear();

    ValueList valueList = (ValueList) inputEvent.value;

    leftItems.add((ToggleWidget) valueList.get(0));
    rightItems.add((ToggleWidget) valueList.get(1));

    if (valueList.size() > 2)
    {
      ValueList list3 = (ValueList) valueList.get(2);
      for (int i = 0; i < list3.size(); i++)
        leftItems.add((ToggleWidget) list3.get(i));
    }

    if (valueList.size() > 3)
    {
      ValueList list4 = (ValueList) valueList.get(3);
      for (int i = 0; i < list4.size(); i++)
        rightItems.add((ToggleWidget) list4.get(i));
    }

    for (int i = 0; i < leftItems.size(); i++)
      C_Canvas.addListener((PGroup) leftItems.get(i));
    for (int i = 0; i < rightItems.size(); i++)
      C_Canvas.addListener((PGroup) rightItems.get(i));

    lastTime = tordania.core.GameUtil.getLastFrameTime();
  }

  private void updateScreenSize()
  {
    if (frameStamp != tordania.core.ContextManager.getSizeChangeCount())
    {
      screenWidth = tordania.camera.Camera.getViewport()[2];
      screenHeight = tordania.camera.Camera.getViewport()[3];
      frameStamp = tordania.core.ContextManager.getSizeChangeCount();

      // A 1920-pixel long side gives 1920 * 0.15 / 150 = 1.92 pixels per time unit.
      speed = Math.max(screenWidth, screenHeight) * 0.15f / 150;
    }
  }

  /**
   * Applies any queued list, lets each item lay itself out, then stacks each column downward from
   * the primary offset at its shown x. If the menu is hidden, the next paint snaps the items off
   * screen again.
   */
  private void layoutItems(Element2 inputEvent)
  {
    flushPendingEvent();
    int currentHeight = GameMain.instance.getPrimaryOffset();
    for (int i = 0; i < leftItems.size(); i++)
    {
      ((ToggleWidget) leftItems.get(i)).handleEvent(inputEvent);
      ((ToggleWidget) leftItems.get(i)).left2 = 0;
      ((ToggleWidget) leftItems.get(i)).top2 = currentHeight;

      currentHeight += ((ToggleWidget) leftItems.get(i)).height4;
    }

    currentHeight = GameMain.instance.getPrimaryOffset();
    for (int i = 0; i < rightItems.size(); i++)
    {
      ((ToggleWidget) rightItems.get(i)).handleEvent(inputEvent);
      ((ToggleWidget) rightItems.get(i)).left2 = screenWidth - ((ToggleWidget) rightItems.get(i)).width3;
      ((ToggleWidget) rightItems.get(i)).top2 = currentHeight;

      currentHeight = ((ToggleWidget) rightItems.get(i)).height4 + currentHeight;
    }
  }

  public void suppressNextFrame()
  {
    // Makes the next draw call do nothing, whatever its event type.
    skipNextFrame = true;
  }

  public void draw(Element2 event)
  {
    if(skipNextFrame)
    {
      skipNextFrame = false;
      return;
    }
    
    float parentScrollX;
    float parentScrollY;

    // The parent scroll is undone while items are handled and restored in finally, even on the
    // layout return.
    if (event.view != null && event.view.screen != null)
    {
      parentScrollX = event.view.screen.getTravelX();
      parentScrollY = event.view.screen.getTravelY();
      
      event.view.screen.translate(-parentScrollX, -parentScrollY);
    }
    else
      parentScrollX = parentScrollY = 0;

    try
    {
      if (event.type == ActionCodes.ACTION_ALL)
      {
        updateScreenSize();
        layoutItems(event);

        return;
      }

      if (event.type == ActionCodes.ACTION_PAINT)
        animateSlide();

      // Hidden items get no events, so they neither paint nor take input.
      if (slideState != 3)
      {
        for (int i = 0; i < leftItems.size(); i++)
          ((ToggleWidget) leftItems.get(i)).handleEvent(event);
        for (int i = 0; i < rightItems.size(); i++)
          ((ToggleWidget) rightItems.get(i)).handleEvent(event);
      }
    }
    finally
    {
      if (event.view != null && event.view.screen != null)
        event.view.screen.translate(parentScrollX, parentScrollY);
    }
  }

  public void setEvent(Element2 event)
  {
    // Only stored here; the list takes effect at the next layout event.
    pendingEvent = event;
  }
}
