/*
 * Moves two copies of one grid-animated sprite along fixed diagonal tracks, offset by the
 * constructor's x and z, with one heading out while the other heads back. load must run before
 * update draws anything: it loads the texture sheet, builds three eight-frame rows and derives
 * per-time velocities. Each update either moves both sprites and draws each on the row for its
 * direction, or, while a sprite has just reached its end point, plays only that sprite's
 * turnaround row. Per-sprite state lives in parallel arrays indexed 0 and 1 that share the one
 * GridAnimation, whose row and transform are rewritten before every draw.
 */
package tordania.effect2;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.hud.GridAnimation;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;

public class DualSprite {

	// --- fields ---
	// animated sprite data
	private Vec2[] velocities;
	/**
	 * Sizes every per-sprite array; the constructor and load fill exactly two entries, so it must
	 * stay 2.
	 */
	private int frameCount = 2;
	private float speedScale = 9.090909e-05F;
	private boolean ready = false;
	private GridAnimation sprite;
	/**
	 * Per-sprite state, also used as the animation row: 0 heading to the end point, 1 playing the
	 * turnaround, 2 heading back to the start.
	 */
	private int[] directions;
	private Vec2[] startPoints;
	private Vec2[] endPoints;
	private PointRotationY[] segments;
	private long lastTime;
	
	// animates two sprites moving back and forth between their start and end points
	public DualSprite(float axisX, float axisZ)
	{
		this.sprite = new GridAnimation(0.82500005F, 0.82500005F, 3);
	    
	    this.sprite.getMaterial().shaderId = AppContext.getShaders().getShaderId("etcalpha");
	    
	    this.directions = new int[2];
	    this.directions[0] = 0;
	    // Sprite 1 starts on its end point (see segments) heading back, so the two move in
	    // opposite directions.
	    this.directions[1] = 2;
	    
	    this.startPoints = new Vec2[frameCount];
	    this.startPoints[0] = new Vec2(-17.0F + axisX, 14.85F + axisZ);
	    this.startPoints[1] = new Vec2(-17.0F + axisX, 15.35F + axisZ);
	    
	    this.endPoints = new Vec2[frameCount];
	    this.endPoints[0] = new Vec2(-7.65F + axisX, 6.0F + axisZ);
	    this.endPoints[1] = new Vec2(-7.0F + axisX, 6.5F + axisZ);
	    
	    this.segments = new PointRotationY[frameCount];
	    this.segments[0] = new PointRotationY(this.startPoints[0].x, 0.0F, this.startPoints[0].y, 0.0F);
	    this.segments[1] = new PointRotationY(this.endPoints[1].x, 0.0F, this.endPoints[1].y, 0.0F);
	    
	    this.lastTime = GameUtil.getLastFrameTime();
	}
	
	// plays row 1 for the given sprite and parks it on row 2 once column 7 is reached
	private void animate(int index, AndroidGL20 gl, Camera camera, Light light)
	{
		if (this.sprite.getRow() != 1)
        {
          this.sprite.setCell(1, 0);
        }
        drawSegment(index, gl, camera, light);
        // Column 7 is the last of the eight frames built per row in load; only then does the
        // sprite leave state 1 and begin its return on row 2.
        if (this.sprite.getColumn() == 7)
        {
          this.sprite.setCell(2, 0);
          this.directions[index] = 2;
        }
	}
    
    // draws the sprite at the position of the given segment
    private void drawSegment(int index, AndroidGL20 gl, Camera camera, Light light)
    {
      this.sprite.setTransform(this.segments[index]);
      this.sprite.render(gl, camera, light);
    }
    
    // releases the texture resources managed by this effect
    public void release()
    {
      this.sprite.getMaterial().getTextureHandle();
      AppContext.getTextures().removeMaterial(this.sprite.getMaterial().getTextureHandle());
    }
    
    // loads the texture frames required by the sprite animation
    public void load(int x)
    {
      this.sprite.setTextureInfo(AppContext.getTextures().addMaterial(new CompressedTexture("race" + x, true, 11).enableAssets()), 1024, 512);
      this.sprite.buildFrames(0, 8, 128, 128);
      this.sprite.buildFrames(1, 8, 128, 128);
      this.sprite.buildFrames(2, 8, 128, 128);
      this.sprite.reset();
      this.sprite.setCell(0, 0);
      // speedScale is multiplied in place, so repeated load calls with 2 or 3 compound the
      // slowdown.
      if (x == 2) {
        this.speedScale *= 0.6F;
      }
      if (x == 3) {
        this.speedScale *= 0.75F;
      }
      this.velocities = new Vec2[this.frameCount];
      // Each velocity is the full start-to-end offset times speedScale per unit of frame time; for
      // sprite 0 the offset is (9.35, -8.85), so x grows and z shrinks, matching the arrival test
      // in update.
      this.velocities[0] = new Vec2((this.endPoints[0].x - this.startPoints[0].x) * this.speedScale, (this.endPoints[0].y - this.startPoints[0].y) * this.speedScale);
      this.velocities[1] = new Vec2((this.endPoints[1].x - this.startPoints[1].x) * this.speedScale, (this.endPoints[1].y - this.startPoints[1].y) * this.speedScale);
      this.ready = true;
    }
    
    // updates the animation state and renders current frames when needed
	public boolean update(AndroidGL20 gl, Camera camera, Light light)
	 {
		 if (this.ready)
		    {
		      long now = GameUtil.getLastFrameTime();
		      float dt = (float)(now - this.lastTime);
		      // While either sprite is in state 1, only that sprite is drawn and neither moves;
		      // sprite 0 is checked first. lastTime still advances, so movement resumes without a
		      // jump.
		      if (this.directions[0] == 1)
		      {
		    	animate(0, gl, camera, light);
		      }
		      else if (this.directions[1] == 1)
		      {
		    	animate(1, gl, camera, light);
		      }
		      else
		      {
		        for (int index = 0; index < this.frameCount; index++)
		        {
		          this.sprite.setRow(this.directions[index]);
		          if (this.directions[index] == 0)
		          {
		            this.segments[index].translate(Axis.X, this.velocities[index].x * dt);
		            this.segments[index].translate(Axis.Z, this.velocities[index].y * dt);
		            // Passing either end value counts as arrival, and the position is clamped to
		            // the exact end point so the return leg starts from it.
		            if ((this.segments[index].getPosition(Axis.X) >= this.endPoints[index].x) || (this.segments[index].getPosition(Axis.Z) <= this.endPoints[index].y))
		            {
		              this.directions[index] = 1;
		              this.segments[index].setPosition(this.endPoints[index].x, 0.0F, this.endPoints[index].y);
		            }
		            drawSegment(index, gl, camera, light);
		          }
		          else
		          {
		            this.segments[index].translate(Axis.X, -this.velocities[index].x * dt);
		            this.segments[index].translate(Axis.Z, -this.velocities[index].y * dt);
		            // A returning sprite skips the turnaround and starts its next outbound leg at
		            // once.
		            if ((this.segments[index].getPosition(Axis.X) <= this.startPoints[index].x) || (this.segments[index].getPosition(Axis.Z) >= this.startPoints[index].y))
		            {
		              this.directions[index] = 0;
		              this.segments[index].setPosition(this.startPoints[index].x, 0.0F, this.startPoints[index].y);
		            }
		            drawSegment(index, gl, camera, light);
		          }
		        }
		      }
		      this.lastTime = now;
		    }
		    return false;
	 }
	
}
