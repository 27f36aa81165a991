/*
 * Runs a slide-in and slide-out menu: a title picture drops in from above and a row of widgets
 * rises from below the viewport. A state machine goes IDLE → SCROLLING_IN → STATIC, and hide
 * switches it to SCROLLING_OUT → IDLE. update moves the parts once per frame by scrollSpeed times
 * the elapsed frame time, and advances the state once the title and every item report arrival. A
 * request made while the menu is not IDLE starts a hide and is stored. It is then replayed when
 * the slide-out reaches IDLE, so only the latest request survives.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.game.GameMain;
import app.proto.Executable;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.scene.WorldScreen;

import java.util.ArrayList;

public class ScrollMenu 
{
  private static final byte SCROLLING_IN = 1;
  private static final byte STATIC = 0;
  private static final byte SCROLLING_OUT = 2;
  private static final byte IDLE = 3;
  /**
   * Current phase, and the phase to enter when every moving part has arrived.
   */
  private byte state = IDLE;
  private byte nextState = STATIC;
  /**
   * Pending requests are mutually exclusive; setting one clears the other.
   */
  private PropertyMap pendingButtons = null;
  private int[] pendingPos = null;
  private boolean layoutDone = false;
  /**
   * Starts at 75 and is replaced by 0.75 of the first item's height after the first layout.
   */
  private int itemSpacing = 75; 
  private int originY;
  private int viewWidth;
  private float scrollSpeed = 2; 
  private ToggleWidget owner;
  
  private long lastTime;
  private boolean active = false;
  private int rowY;
  private int lastScreenId = -1;
  private PGroup titleSprite = null;
  private int touchX = 0;
  private int touchY = 0;

  private void layoutItems() 
  {
    // Runs once per reset, and only after the first item reports a nonzero width.
    if (!layoutDone)
    if (!items.isEmpty())
    if (items.get(0).getWidth() != 0)
    {
      int n = items.size();
      for (int i = 0; i < n; i++)
      {
        int spacing = viewWidth / (n+1);
        // Items are centred on evenly spaced slots: viewWidth 900 with 2 items gives slots at 300
        // and 600, so 100-wide items start at 250 and 550.
        items.get(i).left2 = (i+1) * spacing - items.get(i).getWidth() / 2;
        // Stacks items below the bottom edge using the spacing in effect before the recalculation
        // just after this loop.
        items.get(i).top2 = originY + itemSpacing * i;
      }
      itemSpacing = (int)(items.get(0).height*0.75f);
      if (titleSprite != null)
        titleSprite.top2 = -titleSprite.height;
      layoutDone = true;
    }      
  }

  private void updateLayout()
  {
    // Re-reads the viewport only after a context reset, and otherwise keeps the cached sizes.
    if (lastScreenId != ContextManager.getResetCount())
    {
      viewWidth = Camera.getViewport()[2];
      originY = Camera.getViewport()[3];
      // Speed scales with the larger side: 1920×1080 gives 0.25 × 1920 / 150 = 3.2.
      scrollSpeed = 0.25f*Math.max(viewWidth, originY)/150;
      if (!items.isEmpty())
      if (active)
      {
        // The target row sits just above the secondary offset when one is set, otherwise at three
        // quarters of the height, e.g. 750 for a height of 1000.
        if (GameMain.instance != null)
        if (GameMain.instance.getSecondaryOffset() > 0)
          rowY = originY - GameMain.instance.getSecondaryOffset() - items.get(0).height;
        else
          rowY = originY * 3/4; 
        else
          rowY = originY * 3/4; 
        
        int n = items.size();
        for (int i = 0; i < n; i++)
        {
          int spacing = viewWidth / (n+1);
          items.get(i).left2 = (i+1) * spacing - items.get(i).getWidth() / 2;
          items.get(i).top2 = rowY;
        }
      }
      lastScreenId = ContextManager.getResetCount();
    }
  }

  public void reset()
  {
    layoutDone = false;
    updateLayout();
    
    active = true;
    state = SCROLLING_IN;
    nextState = STATIC;
    // Starting from the current frame time keeps the first frame's delta small.
    lastTime = GameUtil.getLastFrameTime();
  }
  
  private ArrayList entrySpecs;
  
  
  public void showAt(int xp, int yp)
  {
    if (state == IDLE)
    {
      try
      {
        clear();
        for (int i = 0; i < entrySpecs.size(); i++)
        {
          // entrySpecs must have been filled by loadSpecs before this runs.
          items.add(((EffectBuilder)entrySpecs.get(i)).buildEffect(owner, xp, yp));
        }
        WorldScreen.getInstance().setSelection(WorldScreen.getInstance().computeSector(xp, yp));
        titleSprite = WorldScreen.getInstance().getSelectedPicture();
        
        reset();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        ErrorFile.logger.logException(e);
      }
    }
    else
    {
      if (state != SCROLLING_OUT)
        hide();
      // Stores the position for replay once the hide finishes, replacing any stored button set.
      pendingPos = new int[] {xp, yp};
      pendingButtons = null;
    }    
  }
  
  public void loadSpecs(ValueList value) 
  {
    entrySpecs = new ArrayList();
    for (int i = 0; i < value.size(); i++)
    {
      ValueList entry = (ValueList)value.get(i);
      // Each entry is a list of a string, two integers and a nested list.
      EffectBuilder eb = new EffectBuilder(entry.getStringValue(0), entry.getInteger(1), entry.getInteger(2), (ValueList)entry.get(3));
      entrySpecs.add(eb);
    }
  }

  public void loadButtons(PropertyMap properties) 
  {
    ValueList value = (ValueList)properties.get("btns");
    if (state == IDLE)
    {
      try
      {
        clear();
        // entries come in pairs: label, script
        for (int j = 0; j < value.size(); j += 2)
        {
          ToggleWidget taux = (ToggleWidget)PropertyMap.deepCopy(owner);
          taux.setText("{"+value.getStringValue(j)+"}");
          taux.script = (Executable)value.get(j+1);
          if (j == 0 && properties.get("tenemy") != null)
            taux.nameCode = ((IntValue)properties.get("tenemy")).value;
          // When both keys are present, oracle wins because it is applied second.
          if (j == 0 && properties.get("oracle") != null)
            taux.nameCode = ((IntValue)properties.get("oracle")).value;
          items.add(taux);
          C_Canvas.addListener(taux);
        }
        
        WorldScreen.getInstance().setSelection(properties);
        titleSprite = WorldScreen.getInstance().getSelectedPicture();
        
        reset();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        ErrorFile.logger.logException(e);
      }
    }
    else
    {
      if (state != SCROLLING_OUT)
        hide();
      pendingButtons = properties;
      pendingPos = null;
    }
  }
  
  public void setOwner(ToggleWidget widget) 
  {
    this.owner = widget;
  }
  
  public void setTitle(PGroup widget)
  {
    this.titleSprite = widget;
  }

  public void setLabel(String str) 
  {
  }
  
  private ArrayList<ToggleWidget> items = new ArrayList<>();

  public boolean update(Element2 r) 
  {
    boolean select = false;
    // Layout events and the row target are handled before any movement, so rowY is current for
    // this frame.
    handleEvent(r);
    
    if (active && r.view != null && r.view.screen != null)
    {
      updateLayout();
      
      long nowTime = GameUtil.getLastFrameTime();
      float deltaTime = nowTime - lastTime;
      
      layoutItems();

      int nNext = 0;
      
      //head translation
      float oldSX = r.view.screen.getTravelX();
      float oldSY = r.view.screen.getTravelY();
      // Excess of the view's width over the canvas width, removed while the title is handled and
      // added back in finally.
      int oldW = r.view.screenWidth - C_Canvas.screenSize.x;
      // The pointer is captured before the translation so the title hit test uses unshifted
      // coordinates.
      int oldTX = GameMain.pointerX;
      int oldTY = GameMain.pointerY;
      r.view.screen.translate(-oldSX, -oldSY);
      r.view.screenWidth -= oldW;
      try {

        //head panel
        if (titleSprite != null)
        {
          if (state == SCROLLING_IN)
          {
            titleSprite.top2 += scrollSpeed*deltaTime;
            if (titleSprite.top2 >= 0)
            {
              titleSprite.top2 = 0;
              // nNext counts parts that have arrived: one for the title, or one free count when
              // there is no title, plus one per finished item.
              nNext++;
            }
          }
          if (state == SCROLLING_OUT)
          {
            titleSprite.top2 -= scrollSpeed*deltaTime;
            if (titleSprite.top2 <= -titleSprite.height)
            {
              titleSprite.top2 = -titleSprite.height;
              nNext++;
            }            
          }
          if (state == STATIC)
            titleSprite.top2 = 0;
          
          if (r.code != ActionCodes.ACTION_UNDERSCORE_MOS)
            titleSprite.handleEvent(r);
          
          if (r.type == ActionCodes.ACTION_MCLICK)
          if (oldTY <= titleSprite.getHeight3() + titleSprite.top2)
          if (oldTX <= titleSprite.getWidth() + titleSprite.left2)
          if (!GameMain.instance.isBusy())
          {
            ValueList alist = new ValueList();
            alist.addInt(touchX);
            alist.addInt(touchY);
            alist.addInt(-1);
            // Posts the stored touch point with -1 as a third value, then marks the game busy so
            // repeated clicks are ignored until it clears.
            Element2.defaultTarget.handleEvent(
              new Element2(ActionCodes.ACTION_STFRAM, ActionCodes.ACTION_ADD, alist));
            GameMain.instance.beginBusy();
            titleSprite.handleEvent(r);
            select = true;
          }
        }
        else
          nNext++;
      } 
      finally 
      {
        r.view.screenWidth += oldW;
        r.view.screen.translate(oldSX, oldSY);
      }
      
      //move the content if the menu is not empty
      if (items.size() > 0)
      {
        float oldx = r.view.screen.getTravelX();
        float oldy = r.view.screen.getTravelY();
        r.view.screen.translate(-oldx, -oldy);
        try {
          for (int i = 0; i < items.size(); i++)
          if (items.get(i).top2 != 0)
          {
            if (state == SCROLLING_IN)
            { 
              // Items rise only while the stored touch point lies inside the world screen's panel
              // area.
              boolean fixedPanel = WorldScreen.getInstance().isTapInside(touchX, touchY);
              if (fixedPanel)
              {
                if (items.get(i).top2 > rowY)
                {
                  items.get(i).top2 -= scrollSpeed*deltaTime;
                  if (items.get(i).top2 < rowY)
                  {
                    items.get(i).top2 = rowY;
                    nNext++;
                  }
                }
                else
                  nNext++;
              }
            }
            if (state == SCROLLING_OUT)
            {
              // Exit targets spread below the bottom: with 3 items, originY 1000 and spacing 60,
              // items 0, 1 and 2 stop at 1120, 1060 and 1000.
              if (items.get(i).top2 < originY + itemSpacing*(items.size()-i-1))
              {
                // An item moves only if it is first, or if the one before has passed the threshold
                // or is already a full spacing ahead, so items leave in sequence.
                if (i == 0 || items.get(i-1).top2 >= originY + itemSpacing*i ||
                    items.get(i-1).top2 - items.get(i).top2 >= itemSpacing)
                  items.get(i).top2 += scrollSpeed*deltaTime;
                if (items.get(i).top2 > originY + itemSpacing*(items.size()-i-1))
                {
                  items.get(i).top2 = originY + itemSpacing*(items.size()-i-1);
                  nNext++;
                }
              }
              else
                nNext++;              
            }
            if (state == STATIC)
            {
              boolean fixedPanel = WorldScreen.getInstance().isTapInside(touchX, touchY);
              if (fixedPanel)
                items.get(i).top2 = rowY;
            }
            // Horizontal slots are recomputed every frame so width changes take effect while
            // moving.
            items.get(i).left2 = (i+1) * (viewWidth / (items.size()+1));
            items.get(i).left2 -= items.get(i).getWidth() / 2;
            items.get(i).handleEvent(r);
          }
        } 
        finally 
        {
          r.view.screen.translate(oldx, oldy);
        }
      }
      
      // Advances only when the title and every item have arrived in the same frame.
      if (nNext == items.size()+1)
      {
        state = nextState;
        if (state == IDLE)
        {
          // A stored request is replayed on entering IDLE; with none, the menu deactivates and
          // update stops moving parts.
          if (pendingButtons != null)
            loadButtons(pendingButtons);
          else
          if (pendingPos != null)
            showAt(pendingPos[0], pendingPos[1]);
          else
            active = false;
        }
      }
      
      // Updated only on active frames, so the first delta after a pause covers the whole idle
      // time.
      lastTime = nowTime;
    }
    else
      if (titleSprite != null)
      if (active)
        titleSprite.handleEvent(r);  
    return select;
  }

  public void hide() 
  {
    if (state != IDLE)
    {
      updateLayout();
      state = SCROLLING_OUT;
      nextState = IDLE;
      lastTime = GameUtil.getLastFrameTime();
    }
  }

  public void setTouch(int touchX, int touchY) 
  {
    this.touchX = touchX;
    this.touchY = touchY;
  }

  public void handleEvent(Element2 r) 
  {
    if (r.type == ActionCodes.ACTION_ALL)
    {
      if (!items.isEmpty())
      for (int i = 0; i < items.size(); i++)
        items.get(i).handleEvent(r);
      if (titleSprite != null)
        titleSprite.handleEvent(r);
    }    
      //Update the positioning to secondary offset if applies
      if (GameMain.instance != null)
      if (GameMain.instance.getSecondaryOffset() > 0)
      {
        if (!items.isEmpty())
        {
          rowY = originY - GameMain.instance.getSecondaryOffset() - items.get(0).height;
        }
        else
          rowY = originY * 3/4; 
      }
      else
        rowY = originY * 3/4; 
      else
        rowY = originY * 3/4; 
  }

  public void clear() 
  {
    if (!items.isEmpty())
    {
      for (int i = 0; i < items.size(); i++)
      {
        C_Canvas.removeListener((PGroup)items.get(i));
      }
      items.clear();
    }    
    // Dropping pending requests here means that clearing during a slide-out leaves nothing to
    // replay.
    titleSprite = null;
    pendingButtons = null;
    pendingPos = null;
  }

  public void resetState() 
  {
    clear();
    // Jumps straight to IDLE without animating out.
    state = IDLE;
    nextState = IDLE;
    active = false;
  }

  /**
   * Re-registers existing items as listeners without rebuilding them; does nothing while IDLE.
   */
  public void show() 
  {
    if (state != IDLE)
    if (!items.isEmpty())
    {
      for (int i = 0; i < items.size(); i++)
      {
        C_Canvas.addListener((PGroup)items.get(i));
      }
    }    
  }
  
  public void hideItems()
  {
    if (state != IDLE)
    if (!items.isEmpty())
    {
      for (int i = 0; i < items.size(); i++)
      {
        C_Canvas.removeListener((PGroup)items.get(i));
      }
    }    
  }

  public byte getState() 
  {
    return state;
  }

  public boolean isIdle() 
  {
    // Reports only whether a request is pending, not the current state.
    return pendingButtons == null && pendingPos == null;
  }
}
