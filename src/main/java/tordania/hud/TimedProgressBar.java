/*
 * Shows a countdown and a progress bar in one container that follows a world position on screen.
 * The owner's layout range posX..posY sets up the bar and the countdown. Each paint writes posY
 * minus the countdown's remaining value into posX. It then projects the target's X, and its Z plus
 * the height offset, to pixels and places the container there. Layout runs once on the first paint
 * and again on every ACTION_ALL event.
 */
package tordania.hud;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.frame.StateContainer;
import app.format.BorderStyle;
import app.format.SimpleFormat;
import app.widget.Countdown;
import app.ui.widget.ProgressBar;
import app.ui.widget2.PGroup;
import tordania.camera.Camera;
import tordania.math.Axis;
import tordania.math.Vec2;

public class TimedProgressBar
{
  /**
   * Shared by all instances and built by the first one.
   */
  private static SimpleFormat titleFont = null;

  private PGroup       container    = null;
  private Countdown    countdown    = null;
  private ProgressBar  progressBar  = null;

  private boolean      pendingInit  = true;
  private      int             startY;

  private final StateContainer       owner;
  private       int                  index;

  private final tordania.transform.Transform             camera;
  private final float                    offset;

  public TimedProgressBar(StateContainer owner, int containerCellIndex, tordania.transform.Transform target, float heightOffset)
  {
    this.owner = owner;
    // The range start is read once here; updateBarWidth later moves layout.posX itself.
    startY = owner.basicData.layout.posX;
    camera = target;
    offset = heightOffset;
    index = containerCellIndex;

    buildLayout();
  }

  private void initLayout(Element2 event)
  {
    // On the first paint only, swaps in a layout event so the container is measured before it is
    // drawn.
    if (pendingInit)
      if (event.type == ActionCodes.ACTION_PAINT)
      {
        event.type = ActionCodes.ACTION_ALL;
        drawProgress(event);
        event.type = ActionCodes.ACTION_PAINT;
      }
  }

  private void buildLayout()
  {
    initFont();

    container = new PGroup();
    container.setFlowLayout("- -");

    countdown = new Countdown(owner.basicData.layout.posY - owner.basicData.layout.posX);

    PGroup countdownCell = new PGroup();
    countdownCell.addChildDefault(countdown);

    progressBar = new ProgressBar(owner.basicData.layout.posX, owner.basicData.layout.posY, true);
    progressBar.image = new app.layout.NullSize("!Style/ProgressBar/a0.png");
    progressBar.fillImage = new app.layout.NullSize("!Style/ProgressBar/a1.png");

    PGroup barCell = new PGroup();
    barCell.addChildDefault(progressBar);

    container.addChildDefault(countdownCell);
    container.addChildDefault(barCell);
    
    countdown.container = titleFont;
  }

  private void drawProgress(Element2 event)
  {
    if (event.type == ActionCodes.ACTION_ALL)
    {
      // Sizes come from the larger screen side: 1920 gives a bar 1920 / 14 = 137 high with 1920 /
      // 100 = 19 padding.
      int height = tordania.camera2.Device.getMaxScreenSize() / 14;
      progressBar.setHeight2(height);
      progressBar.padding = tordania.camera2.Device.getMaxScreenSize() / 100;

      container.handleEvent(event);

      pendingInit = false;
    }
  }

  private void initFont()
  {
    if (titleFont == null)
    {
      titleFont = new SimpleFormat("georgiab.ttf", false, false, false, false, 0xDDDD00, 1, (byte) 0, (byte) 0);
      titleFont.scale = 0.5f;
      titleFont.align = 2;
      titleFont.colorText = 0xFFFFFF;
      titleFont.indent = 0;
      titleFont.marginLeft = 2;
      titleFont.marginRight = 2;
      titleFont.borderType = BorderStyle.NORMAL;
      titleFont.spaceBefore = 0x340606;
    }
  }

  private void updateBarWidth()
  {
    // For example, posY 100 with 30 remaining gives posX 70.
    owner.basicData.layout.posX = owner.basicData.layout.posY - (int) countdown.getSmileyOverride();
  }

  public void render(Element2 event, Camera screenMapper, Vec2 screenSize)
  {
    initLayout(event);
    drawProgress(event);

    if (event.type == ActionCodes.ACTION_PAINT)
    {
      updateBarWidth();

      try
      {
        // Camera target position in world space
        float screenTopWorldX = screenMapper.target.x;
        float screenTopWorldZ = screenMapper.target.z;

        // Full extents of the visible area
        float uvWidth = screenSize.x * 2f;
        float uvHeight = screenSize.y * 2f;

        int screenW = tordania.camera.Camera.getViewport()[2];
        int screenH = tordania.camera.Camera.getViewport()[3];

        // Position relative to the camera target, normalized to 0.0 - 1.0, then scaled to pixel space
        int left = (int) (((camera.getPosition(Axis.X) - screenTopWorldX + uvWidth * 0.5f) / uvWidth) * screenW) - (container.getWidth() / 2);
        // Subtracting the full container height places its bottom edge at the projected point,
        // which offset shifts along Z.
        int top = (int) (((camera.getPosition(Axis.Z) + offset - screenTopWorldZ + uvHeight * 0.5f) / uvHeight) * screenH) - container.getHeight();

        container.left2 = left;
        container.top2 = top;

        container.handleEvent(event);
      }
      catch(Exception e)
      {
        // A failure skips only this frame's placement and drawing; the exception is printed and
        // logged.
        e.printStackTrace();
        errorlog.ErrorFile.logger.logException(e);
      }
      finally
      {
      }
    }
  }

  public void attachCell(StateContainer[] cells)
  {
    // Writes the owner's layout state into the given array at the cell index passed to the
    // constructor.
    cells[index] = owner.basicData.layout.state;
  }

  public boolean isFinished()
  {
    // Finished once the remaining value reaches zero or below.
    return countdown.getSmileyOverride() <= 0;
  }
}
