/*
 * Draws a textured backdrop quad, then two copies of a shared animated sprite and one dragon
 * sprite, all placed relative to the transform given through setTransform. The textures and both
 * animated sprites are static and are built by the first instance. Every later instance reuses
 * them at the size set by that first instance's arg. The constructor prepares the resources,
 * update uploads the quad's buffers, and render draws the quad and then the three sprites in a
 * fixed order with depth testing off.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class CastleBackdrop extends Renderable
{
  /**
   * Shared by all instances and possibly the same object as CampFire.getSharedModel(), so render
   * must leave its frame as it found it.
   */
  private static AnimatedModel castleSprite;
  private static AnimatedModel dragonSprite;
  /**
   * -1 means not yet registered; the castle handle also guards loading the dragon texture, so both
   * are added together exactly once.
   */
  private static int castleTexture = -1;
  private static int batTexture = -1;
  private static int dragonTexture = -1;
  private final float ratioA = 0.25f;
  private final float ratioB = 0.5f;
  private final float baseSize;
  
  /**
   * Offsets added to the anchor's X or Z when placing sprites; for arg 100 they are 25, -5, -35
   * and 10.
   */
  private float offsetA;
  private float offsetB;
  private float offsetC; 
  private float offsetD;
  
  public static AnimatedModel getCastleSprite()
  {
    return castleSprite;
  }
  
  public CastleBackdrop(float arg)
  {
    super(new QuadMesh(arg, arg, 1, 1, null, false, true));
    // With depth testing off, overlap is decided by draw order alone, so the quad is drawn first
    // and the sprites land on top of it.
    mesh.depthTestEnabled = false;
    baseSize = arg;
    offsetA = baseSize * 0.25f;
    offsetB = -baseSize * 0.05f;
    offsetC = -baseSize * 0.35f;
    offsetD = baseSize * 0.1f;

    if (castleTexture == -1)
    {
      castleTexture = AppContext.getTextures().addMaterial(new BitmapTexture("acastle"));
      dragonTexture = AppContext.getTextures().addMaterial(new BitmapTexture("acastledragon5"));
    }
    state.setTextureHandle(castleTexture);
    
    if (castleSprite == null)
    {
      // reuse the sprite already built elsewhere when available
      if (CampFire.getSharedModel() != null)
        castleSprite = CampFire.getSharedModel();
      else
      {
        if (batTexture == -1)
          batTexture = AppContext.getTextures().addMaterial(new BitmapTexture("acastlebat"));
        castleSprite = new AnimatedModel(new QuadMesh(baseSize*0.25f, baseSize*0.25f, 1, 1, 
                             null, false, true), 256, 256, 64, 64, 13, 60);
        castleSprite.getFlags().depthTestEnabled = false;
        castleSprite.getMaterial().setTextureHandle(batTexture);
        castleSprite.setTransform(new PointRotationY());
      }
    }

    if (dragonSprite == null)
    {
      dragonSprite = new AnimatedModel(new QuadMesh(
        baseSize*0.5f, baseSize*0.5f, 1, 1, null, false, true), 1024, 512, 128, 128, 27, 60);
      dragonSprite.getFlags().depthTestEnabled = false;
      dragonSprite.getMaterial().setTextureHandle(dragonTexture);
      dragonSprite.setTransform(new PointRotationY());
    }        
  }
  
  @Override
  public void render(AndroidGL20 g, Camera camera, Light light) 
  {
    
    if (isVisible(camera))
    {        

      // The field named texture holds the Transform from setTransform, and its X and Z positions
      // anchor every sprite below.
      mesh.draw(g, state, texture, camera, light);

        // First copy sits at +offsetA on X and offsetB on Z; Y is always 0.
        castleSprite.getTransform().setPosition(
            texture.getPosition(Axis.X)+offsetA, 0, texture.getPosition(Axis.Z)+offsetB);
        castleSprite.render(g, camera, light);
        
        // draw the second copy half an animation cycle ahead
        int oldFrame = castleSprite.getFrame();
        // Shifts the frame by half the frame count and wraps it: with 13 frames, frame 10 becomes
        // 10 + 6 = 16, then 16 - 13 = 3.
        castleSprite.setFrame(castleSprite.getFrame() + castleSprite.getFrameCount() / 2);
        if (castleSprite.getFrame() >= castleSprite.getFrameCount())
          castleSprite.setFrame(castleSprite.getFrame() - castleSprite.getFrameCount());
        
        castleSprite.getTransform().setPosition(
            texture.getPosition(Axis.X)-offsetA, 0, texture.getPosition(Axis.Z)+offsetC);
        castleSprite.render(g, camera, light);
        
        // Restores the saved frame so the shared sprite's own animation is not advanced or skewed
        // by the second draw.
        castleSprite.setFrame(oldFrame);

        // The dragon shares the second copy's X (-offsetA) but uses offsetD on Z.
        dragonSprite.getTransform().setPosition(
            texture.getPosition(Axis.X)-offsetA, 0, texture.getPosition(Axis.Z)+offsetD);
        dragonSprite.render(g, camera, light);
        
    }
  }

  @Override
  public void setTransform(Transform t) 
  {
    // Stores the transform instead of passing it to the mesh, since render reads positions from it
    // directly.
    texture = t;
  }

  @Override
  public void update() 
  {
    mesh.uploadBuffers(state);
  }

  
}
