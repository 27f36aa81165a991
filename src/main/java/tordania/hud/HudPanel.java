/*
 * Keeps one toggle widget as a panel centred at the bottom of the viewport and forwards UI events
 * to it. The viewport size is read again only when ContextManager's reset count changes. A layout
 * event re-measures the panel and repositions it. Other events are delivered with the screen's
 * travel offset temporarily removed. setPanel must be called before update or show have any
 * effect.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.ui.widget.ToggleWidget;
import tordania.camera.Camera;
import tordania.core.ContextManager;

public class HudPanel 
{
  private int height;
  private int width;
  private ToggleWidget panelSprite = null;
  private boolean visible = false;
  /**
   * Reset count at which width and height were last read; -1 forces a read on the first layout.
   */
  private int cachedFrame = -1;
  
  private void refreshFrame()
  {
    if (cachedFrame != ContextManager.getResetCount())
    {
      this.width = Camera.getViewport()[2];
      this.height = Camera.getViewport()[3];
      cachedFrame = ContextManager.getResetCount();
    }
  }
  
  public HudPanel(int h, int w)
  {
    // Sends the given sizes as an event to the default target; the panel itself arrives later
    // through setPanel.
    Element2.defaultTarget.handleEvent(new Element2(h, w, null));
  }
  
  public void remove()
  {
    C_Canvas.removeListener(panelSprite);
  }

  public void update(Element2 r) 
  {
    if (panelSprite != null)
    {
      if (r.type == ActionCodes.ACTION_ALL)
      {
        refreshFrame();
        // Only layout events re-measure the viewport, so resizes take effect on the next
        // ACTION_ALL.
        layoutPanel(r);
      }
      else
      if (r.view != null && r.view.screen != null)
      {
        float oldSX = r.view.screen.getTravelX();
        float oldSY = r.view.screen.getTravelY();
        // Cancels the screen's travel so the panel receives unscrolled screen coordinates; the
        // finally block restores it even if the widget throws.
        r.view.screen.translate(-oldSX, -oldSY);
        try {
          panelSprite.handleEvent(r);
        } 
        finally 
        {
          r.view.screen.translate(oldSX, oldSY);
        }
      }
      else
        panelSprite.handleEvent(r);
    }
  }

  public void show()
  {
    if (panelSprite != null)
      C_Canvas.addListener(panelSprite);
  }

  public void layoutPanel(Element2 r) 
  {
    panelSprite.handleEvent(r);
    // Centres horizontally and aligns to the bottom edge: viewport 800×480 with a 200×60 panel
    // gives left 300 and top 420.
    panelSprite.left2 = (width - panelSprite.width) / 2;
    panelSprite.top2 = height - panelSprite.height;
  }

  public void setPanel(Element2 r) 
  {
    // The event's value must be a ToggleWidget, otherwise the cast fails.
    panelSprite = (ToggleWidget)r.value;
    panelSprite.setStickyBottom(false);
    C_Canvas.addListener(panelSprite);
    visible = true;
  }
}
