/*
 * Represents one hunter on the battle board: a quad sprite with walking and attack frame
 * animations, a name label drawn on a 2D canvas, and an optional RaceSequence sub behavior.
 * Texture ids for all frames live in static tables that the first constructor fills and all
 * instances share until releaseTextures clears them. configure, setPendingEffect and queueEffect
 * create the sub behavior on demand, and render drives it each frame and drops it once it reaches
 * phase 6. drawIfVisible handles paint events and draws the label and the sub behavior's overlay
 * only when the hunter lies near the given board position.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.event.ActionCodes;
import app.format.SimpleFormat;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.frame.StatusRecord;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.Effect;
import tordania.effect.LevelBadge;
import tordania.effect.Renderable;
import tordania.effect2.FrameAnimation;
import tordania.effect2.Motion;
import tordania.effect2.RaceSequence;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.scene.BattleScreen;

/**
 * A hunter sprite on the battle board with its name label and attack behavior.
 *
 */
public class Hunter 
{
	/**
	 * Range pairs of the shape isInRange takes: x adjusts the X window and y the Z window.
	 */
	public static final Vec2 wideRange = new Vec2(-0.35f,0.35f),
			narrowRange = new Vec2(-0.45f,0.4f);
	//Walking animation
	private static int[][] huntFrames=null; 
	//Attack animation
	private static int[][] attackFrames = null;
	private String text;
	private RaceSequence subBehavior;
	private float textAlpha=-1;
	private BattleScreen owner;
	private int level,id;
	private Renderable sprite;
	
	public Hunter(BattleScreen owner,int level,int id)
	{
		this.owner = owner;
		this.level = level;
		this.id = id;
		//Available to all instances
		this.loadFrames();
		//Make sure all instances use a different sprite object
		sprite = new QuadMesh(0.5f * 0.80f, 0.80f, 1, 1, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		sprite.getFlags().clearHostCopies();
		sprite.getMaterial().setTextureHandle(huntFrames[0][0]);
		// RaceSequence flips the sprite about Z, which PointRotationY refuses
		sprite.setTransform(new tordania.transform.EulerTransform());
	}

	/**
	 * True when the sprite lies strictly inside a window around boardCoord whose half-size on each
	 * axis is 1 plus the range component. With wideRange the X window is boardCoord.x ± 0.65 and
	 * the Z window is boardCoord.z ± 1.35. A sprite at x 2 against board x 2.5 passes, and one at
	 * x 1.8 does not.
	 */
	private boolean isInRange(Vec2 range, Vec3 boardCoord)
	{
		float dx = sprite.getTransform().getPosition(Axis.X);
		float dz = sprite.getTransform().getPosition(Axis.Z);
		if( dx + 1 > boardCoord.x - range.x && dx - 1 < boardCoord.x + range.x 
				&& dz + 1 > boardCoord.z - range.y && dz - 1 < boardCoord.z + range.y)
			return true;
		return false;
	}
	
	private void loadText()
	{
		this.text = this.owner.getNodeLabel(this.id);
	}
	
	private boolean ensureText()
	{
		boolean res = true;
		if( this.text == null )
		{
			this.loadText();
			if( this.text == null  )
			{
				res = false;
			}				
		}
		return res;
	}
	
	/**
	 * Keeps the first 10 characters and appends "..", so a 14-character name becomes 12. A name
	 * that is already trimmed gives the same result on the next call, which matters because
	 * drawLabel trims on every draw.
	 */
	private void trimText()
	{
		//Truncate the string
		if( this.text != null && this.text.length() > 10 )
		{
			this.text = this.text.substring( 0, 10);
			this.text += "..";		
		}
	}

	private void loadFrames()
	{
		//Sprite sheet dimension: 8x5
		if( huntFrames == null )
		{
			// Five rows of eight ids, named "huntchar" + row + column, so row 1 column 3 is
			// "huntchar13".
			huntFrames = new int[5][];
			for(int i = 0; i < huntFrames.length; i++)
			{
				huntFrames[i] = new int[8];

				String batResourceId = "huntchar"+i;
				for(int j = 0; j < 8; j++)
				{
					huntFrames[i][j] = (AppContext.getTextures().getOrCreateId(batResourceId + j));  
				}
			}
		}
		
		if( attackFrames == null )
		{
			int count = 14;
			
			attackFrames = new int[1][];
			attackFrames[0] = new int[count];
			for(int i = 0; i < attackFrames.length; i++)
			{
				int len = attackFrames[i].length;
				String batResourceId = "huntcharattack"+i;
				for(int j = 0; j < len; j++)
				{
					attackFrames[i][j] = (AppContext.getTextures().getOrCreateId(batResourceId + j));
				}
			}
		}
	}

	public void reset(){
		// The cast selects the attach(Motion) overload for the null argument, which would
		// otherwise be ambiguous with attach(CullVolume).
		this.sprite.attach( (Motion) null );
		this.sprite.getMaterial().setTextureHandle(huntFrames[0][0]);		
	}
	
	public void moveTo(float x, float z)
	{
		this.sprite.getTransform().setPosition(x, 0, z);		
	}
	
	public void startHunt(int type)
	{
		// type picks one of the five walking rows, and randomizeFrame starts the loop at a random
		// frame.
		FrameAnimation anim = new FrameAnimation(huntFrames[type], 75, sprite.getMaterial());
		anim.randomizeFrame();
		sprite.attach(anim);
	}

	/** Passes the properties and target to the sub behavior*/
	public void configure(StatusRecord properties, HuntDragon target){
		if( subBehavior == null )
			subBehavior = new RaceSequence(this);
		this.subBehavior.configure(properties, target);
	}
	
	public void setPendingEffect(app.frame.RectRecord particle)
	{
		// Called right after construction, before any effect is queued, so the sub behavior is
		// made here too.
		if( subBehavior == null )
			subBehavior = new RaceSequence(this);
		this.subBehavior.setPendingEffect(particle);
	}

	public void setName(String name)
	{
		this.text = name;
	}
	
	private void drawLabel(ClipCanvas canvas, float boardX, float boardZ, float zoom, float alpha)
	{
		
		SimpleFormat format = Effect.getStage();
		trimText();
		// Alpha 1 gives scale 0.5 and alpha 0 gives 1.0.
		format.scale = (1 - alpha + 1) * 0.5f;
		
		//Text width
		textAlpha = ClipCanvas.measureText(format, this.text);
		int pixelX = (int)( (sprite.getTransform().getPosition(Axis.X)-boardX) * zoom - textAlpha * 0.5f ) , //left
				pixelY = (int) ( (sprite.getTransform().getPosition(Axis.Z)-boardZ + 0.25f) * zoom );//top
		if( pixelX < Camera.getViewport()[2] && pixelY < Camera.getViewport()[3])
		{
			if( textAlpha <= 0 || LevelBadge.labelHeight <= 0)
				return;
			
			//Isolate 2D canvas rendering from GL graphics state
			float left = canvas.getOffsetX(), top = canvas.getOffsetY();
			canvas.translate(-left, -top);
			canvas.enabled = true;
			try{
				canvas.setStyle( format );
				canvas.drawString(this.text, pixelX , pixelY);
			}
			finally
			{
				canvas.translate(left, top);
				canvas.enabled = false;
			}
		}
	}

	/**
	 * A callback with current field transform params 
	 */
	public void drawIfVisible(Element2 event,float zoom,Vec2 ellipse,Vec3 pos, float alpha)
	{
		if( event.type == ActionCodes.ACTION_PAINT && this.isInRange(ellipse, pos) )
		{
			ClipCanvas canvas = event.getView();
			if(canvas != null )
			{
				
				if( this.ensureText() )
				{
					// The board origin passed on is pos minus the range, so drawLabel's offsets
					// are measured from that corner.
					drawLabel(canvas,pos.x - ellipse.x,pos.z - ellipse.y,zoom,alpha);
				}
				
				if( this.subBehavior != null )
				{
					subBehavior.drawOverlay(canvas,zoom,ellipse,pos);
				}
			}
		}
	}
	
	public void drawMover(AndroidGL20 gl,Camera camera,Light environment)
	{
		if( this.subBehavior != null )
			subBehavior.drawMover(gl,camera,environment);
	}
	
	public FrameAnimation startAttack(int type)
	{
		// Only row 0 of attackFrames exists, so type must be 0. The animation is returned so the
		// caller can follow it.
		FrameAnimation anim = new FrameAnimation(attackFrames[type], 55, sprite.getMaterial());
		anim.setLoop(false);//Play through once
		sprite.attach(anim);
		return anim;
	}
	
	/** Returns the containing action*/
	public ArmyArrow getAction()
	{
		// Null until some call has created the sub behavior, and null again after render drops it.
		return this.subBehavior==null?null:this.subBehavior.getCarMover();
	}
	
	public void queueEffect(app.frame.RectRecord record)
	{
		if( subBehavior == null ){
			subBehavior = new RaceSequence(this);		
		}
		subBehavior.queueEffect(record);
	}

	/**
	 * Runs the sub behavior, dropping it once finished, and draws the sprite.
	 */
	public void render(AndroidGL20 gl, Camera camera, Light light)
	{
		if(subBehavior != null )
		{
			// On the frame the phase reaches 6, the sub behavior is dropped without another
			// renderFrame call, and later calls to configure or queueEffect start a fresh one.
			if(subBehavior.getPhase() == 6 )
				subBehavior = null;
			else
			{
				subBehavior.renderFrame(gl, camera, light);
			}
		}
		
		sprite.render(gl, camera, light);
	}
	
	public SceneNode getRenderer()
	{
		return sprite;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void releaseTextures()
	{
		this.sprite.getFlags().deleteBuffers();
		//Shared frames go with the first hunter released; the others find them gone
		if( huntFrames == null )
			return;
		for(int i = 0; i < huntFrames.length; i++)
		{
			for(int j = 0; j < huntFrames[i].length; j++)
			{
				AppContext.getTextures().removeMaterial(huntFrames[i][j]);
			}
		}
		
		for(int i = 0; i < attackFrames.length; i++)
		{
			for(int j = 0; j < attackFrames[i].length; j++)
			{
				AppContext.getTextures().removeMaterial(attackFrames[i][j]);
			}
		}
		// Clearing the static tables makes the next constructed hunter reload them through
		// loadFrames.
		huntFrames = null;
		attackFrames = null;
	}

	public BattleScreen getOwner() 
	{
		return owner;
	}
}
