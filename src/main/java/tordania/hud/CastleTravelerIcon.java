/*
 * Draws a two-layer quad icon whose layers are lit in a looping eight-phase pattern. The
 * constructor builds the base quad and an overlay Renderable, each with its own texture. Each
 * render call first advances the phase from the frame clock. It then sets the shared light's
 * intensity to offsetX before drawing the base and to offsetY before drawing the overlay. One full
 * loop lasts 500 + 700 + 600 + 700 + 1500 + 700 + 350 + 700 = 5750 units of getLastFrameTime.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;
import tordania.camera.Camera;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;

public class CastleTravelerIcon extends Renderable
{
  /**
   * Frame time at which the current phase began; elapsed() measures from here, and resetTimer
   * moves it forward at each phase change.
   */
  private long frameStartTime;

  private final byte frame0 = 0;
  private final byte frame1 = 1;
  private final byte frame2 = 2;
  private final byte frame3 = 3;
  private final byte frame4 = 4;
  private final byte frame5 = 5;
  private final byte frame6 = 6;
  private final byte frame7 = 7;

  private       float offsetX = 0f, offsetY = 0f;

  private final Renderable overlay;

  private byte cycleStep;

  public CastleTravelerIcon(float width, float height)
  {
    SceneNode globe = new QuadMesh(width, height, 1.0f, 1.0f, null, false, true);
    globe.getFlags().depthTestEnabled = false;
    globe.getFlags().clearHostCopies();

    globe.getMaterial().setTextureName("castleicontraveler0");
    globe.getMaterial().setTextureByName("fa");
    
    this.mesh = globe.getFlags();
    state = globe.getMaterial();

    overlay = new Renderable(this, true);
    overlay.getMaterial().setTextureName("castleicontraveler1");
    overlay.getMaterial().setTextureByName("fa");
    
    cycleStep = 0;
    resetTimer();
  }

  /**
   * Moves to the next phase once the current one has lasted duration, wrapping frame7 back to
   * frame0. It then restarts the phase clock so the next phase counts from zero.
   */
  private void advanceIfElapsed(float duration)
  {
    if (elapsed() >= duration)
    {
      if (cycleStep == frame7)
        cycleStep = frame0;
      else
        cycleStep++;
      resetTimer();
    }
  }

  private void updatePose()
  {
    switch (cycleStep)
    {
      case frame0:
        offsetX = 0f;
        offsetY = 0f;
        advanceIfElapsed(500f);
        break;
      case frame1:
        // Ramps are computed before the phase check, so on the frame that ends a ramp the value
        // can pass its end value. For example, elapsed 735 gives 735 / 700 = 1.05.
        offsetX = elapsed() / 700f;
        offsetY = 0f;
        advanceIfElapsed(700f);
        break;
      case frame2:
        offsetX = 1f;
        offsetY = 0f;
        advanceIfElapsed(600f);
        break;
      case frame3:
        offsetX = 1f;
        offsetY = elapsed() / 700f;
        advanceIfElapsed(700f);
        break;
      case frame4:
        offsetX = 1f;
        offsetY = 1f;
        advanceIfElapsed(1500f);
        break;
      case frame5:
        offsetX = 1f;
        offsetY = 1f - (elapsed() / 700f);
        advanceIfElapsed(700f);
        break;
      case frame6:
        offsetX = 1f;
        offsetY = 0f;
        advanceIfElapsed(350f);
        break;
      case frame7:
        offsetX = 1f - (elapsed() / 700f);
        offsetY = 0f;
        advanceIfElapsed(700f);
        break;
    }
  }

  private void resetTimer()
  {
    frameStartTime = tordania.core.GameUtil.getLastFrameTime();
  }

  private float elapsed()
  {
    return tordania.core.GameUtil.getLastFrameTime() - frameStartTime;
  }

  @Override
  public void render(AndroidGL20 gl, Camera activeCamera, Light activeLight)
  {
    updatePose();
    
    // The light is shared, so each intensity must be set right before its own draw; the light is
    // left at offsetY after render returns.
    activeLight.setIntensity(offsetX);
    mesh.draw(gl, state, texture, activeCamera, activeLight);
    
    activeLight.setIntensity(offsetY);
    overlay.getFlags().draw(gl, overlay.getMaterial(), texture, activeCamera, activeLight);
  }
}
