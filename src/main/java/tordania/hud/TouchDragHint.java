/*
 * Shows a screen-space touch hint, made of two quads at a touch point, until it is hidden or the
 * screen size changes. show places both quads, shrinks the arrow and attaches a sweep motion to
 * it. Each render while active swaps the arrow to the green texture once its motion has ended. It
 * then draws both quads with an orthographic camera between a matrix push and pop.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;
import tordania.camera.Camera;
import tordania.camera.OrthoCamera;
import tordania.core.AppContext;
import tordania.culling.CullVolume;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.LinearSweep;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.transform.PointRotationY;

/**
 * Touch hint: a static glyph quad and an arrow quad that scales up, then turns green; drawn in
 * screen space and hidden when the screen size changes.
 */
public class TouchDragHint implements SceneNode
{
  /**
   * Texture ids are looked up once and shared by all instances: font, arrows and green arrows.
   */
  private static int[]     textureIds  = null;
  private final QuadMesh hintSprite;
  private final QuadMesh arrowSprite;

  private final OrthoCamera spriteBatch;

  private boolean isActive = false;
  private int     frameStamp   = -1;
  private int     screenHeight = 0;

  public TouchDragHint()
  {
    if (textureIds == null)
    {
      textureIds = new int[3];
      textureIds[0] = AppContext.getTextures().getOrCreateId("touchdragfont");
      textureIds[1] = AppContext.getTextures().getOrCreateId("touchdragarrows");
      textureIds[2] = AppContext.getTextures().getOrCreateId("touchdragarrowsgreen");
    }
    
    // The quad side is 45% of the shorter viewport side, capped at 250.
    float hintSize = Math.min(Math.min(Camera.getViewport()[2], Camera.getViewport()[3]) * 0.45f, 250f);
    
    // For example, a short side of 1080 gives 486, which the cap reduces to 250; a short side of
    // 480 gives 216.
    hintSprite = new QuadMesh(hintSize, hintSize, 1.0f, 1.0f, null, false, false);
    hintSprite.getFlags().depthTestEnabled = false;
    hintSprite.getFlags().cullDisabled = true;
    hintSprite.setTransform(new PointRotationY(0f, 0f, 0f, 0f));
    hintSprite.getMaterial().setTextureHandle(textureIds[0]);
    hintSprite.getMaterial().setName("TouchArrowsFont");

    arrowSprite = new QuadMesh(hintSize, hintSize, 1.0f, 1.0f, null, false, false);
    arrowSprite.getFlags().depthTestEnabled = false;
    arrowSprite.getFlags().cullDisabled = true;
    arrowSprite.setTransform(new PointRotationY(500f, 500f, 0f, 0f));
    arrowSprite.getMaterial().setTextureHandle(textureIds[1]);
    arrowSprite.getMaterial().setName("TouchArrows");

    spriteBatch = new OrthoCamera();
  }

  public void show(float x, float y)
  {
    // y is given from the top of the screen and flipped against the viewport height; for example,
    // y 100 on a 1080-high viewport gives 980.
    screenHeight = OrthoCamera.getViewport()[3];

    isActive = true;
    hintSprite.getTransform().setPosition(x, screenHeight - y, 0f);
    arrowSprite.getTransform().setScale(0.1f, 0.1f, 1f);
    arrowSprite.getTransform().setPosition(x, screenHeight - y, 0f);
    arrowSprite.getMaterial().setTextureHandle(textureIds[1]);

    arrowSprite.attach(new LinearSweep(0.1f, 1f, 0.00257f));
  }

  @Override
  public void attach(CullVolume cullVolume)
  {
  }

  @Override
  public void attach(Motion motion)
  {
    arrowSprite.attach(motion);
  }

  public boolean isAnimating()
  {
    // True only while the arrow has a motion that is still running; false once render has detached
    // it.
    return arrowSprite.getRenderListener() != null && arrowSprite.getRenderListener().isActive();
  }

  public void moveTo(float left, float top)
  {
    // Uses the height stored by the last show, so calling this before any show flips against 0.
    hintSprite.getTransform().setPosition(left, screenHeight - top, 0f);
    arrowSprite.getTransform().setPosition(left, screenHeight - top, 0f);
  }

  public boolean isActive()
  {
    return isActive;
  }

  public void hide()
  {
    isActive = false;
  }

  @Override
  public void render(AndroidGL20 gl, tordania.camera.Camera activeCamera, tordania.light.Light activeLight)
  {
    // Keeping frameStamp current while hidden stops a size change made before show from hiding the
    // new hint.
    if (!isActive)
      frameStamp = tordania.core.ContextManager.getSizeChangeCount();
    else
    {
      // The first render after a screen size change hides the hint, since its screen position
      // no longer fits.
      if (frameStamp != tordania.core.ContextManager.getSizeChangeCount())
      {
        // The rest of this block still runs, so the hint is drawn for this one frame after being
        // hidden.
        hide();
        frameStamp = tordania.core.ContextManager.getSizeChangeCount();
      }

      if (arrowSprite.getRenderListener() != null && !arrowSprite.getRenderListener().isActive())
      {
        // Detaching the finished motion makes this texture swap run only once.
        arrowSprite.attach((Motion) null);
        arrowSprite.getMaterial().setTextureHandle(textureIds[2]);
      }

      // The current matrix is saved before the ortho setup and restored after drawing, so later
      // drawing sees it again.
      OrthoCamera.pushMatrix();
      OrthoCamera.setupOrtho();
      spriteBatch.updateMatrix();

      hintSprite.render(gl, spriteBatch, activeLight);
      arrowSprite.render(gl, spriteBatch, activeLight);

      OrthoCamera.popMatrix();
    }
  }

  @Override
  public void setTransform(tordania.transform.Transform newTransform)
  {
    // Both quads receive the same transform object.
    hintSprite.setTransform(newTransform);
    arrowSprite.setTransform(newTransform);
  }

  @Override
  public tordania.transform.Transform getTransform()
  {
    // No transform, flags or material of its own are exposed; these getters return null.
    return null;
  }

  @Override
  public MeshRenderer getFlags()
  {
    return null;
  }

  @Override
  public void update()
  {
    hintSprite.update();
    arrowSprite.update();
  }

  @Override
  public RenderState getMaterial()
  {
    return null;
  }
}
