/*
 * Groups up to four grid meshes into one scene node so they are drawn and updated together, each
 * skipped while null. layoutBars builds only the top bar, so it must run before render draws
 * anything. The deprecated SceneNode methods do nothing or return null, so callers must not rely
 * on them for this group.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;
import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.g.mesh.GridMesh;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class StatusBarGroup implements SceneNode
{
  /**
   * Static texture handles; the top bar uses the first, so it must hold at least one entry before
   * layoutBars.
   */
  private static int[] textures;
  private GridMesh topBar;
  private GridMesh midBar;
  private GridMesh lowBar;
  private GridMesh footBar;
  
  public void layoutBars(int x, int y, int forcedW, int forcedH)
  {
    // Grid values derive from forcedH - y and a tenth of it, e.g. forcedH 600 and y 100 give 500
    // and 50; forcedW is not read.
    topBar = new GridMesh(5, forcedH - y, 1, (forcedH - y) / 10, 1, (forcedH - y) / 10, null, true, false, true);
    topBar.getMaterial().setTextureHandle(textures[0]); 
    topBar.getFlags().depthTestEnabled = false; 
    // The bar is placed at the given x, with zeros in the other arguments.
    topBar.setTransform(new PointRotationY(x, 0, 0, 0));
  }
  
  @Override
  @Deprecated
  public void attach(CullVolume volume) 
  {
  }

  @Override
  @Deprecated
  public void attach(Motion motion) 
  {
  }

  @Override
  public void render(AndroidGL20 g, Camera c, Light l) 
  {
    if (topBar != null)
      topBar.render(g, c, l);
    if (midBar != null)
      midBar.render(g, c, l);
    if (lowBar != null)
      lowBar.render(g, c, l);
    if (footBar != null)
      footBar.render(g, c, l);
  }

  @Override
  @Deprecated
  public void setTransform(Transform t) 
  {
  }

  @Override
  @Deprecated
  public MeshRenderer getFlags() 
  {
    return null;
  }

  @Override
  @Deprecated
  public RenderState getMaterial() 
  {
    return null;
  }
  
  @Override
  public void update()
  {
    if (topBar != null)
      topBar.update();
    if (midBar != null)
      midBar.update();
    if (lowBar != null)
      lowBar.update();
    if (footBar != null)
      footBar.update();
  }

  @Override
  @Deprecated
  public Transform getTransform() 
  {
    return null;
  }

  
}
