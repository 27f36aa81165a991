/*
 * Animates an in-world construction indicator for one building. It shows a stack of ten cubes that
 * fill in one segment at a time as time passes, an optional top sprite, and a tool sprite that
 * swings or bobs. In scene type 7 it also shows a walker circling the site and a builder animation
 * that plays at some stops. The constructor loads the static texture-coordinate buffers and
 * textures once, then init chooses sprites and positions from the layout kind and state flags.
 * Each frame the owner calls update(time, gl, camera, light), which advances progress from
 * wall-clock time, writes the ticks back into the layout, animates and draws, and returns true
 * once progress reaches 1.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.frame.StateContainer;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.effect2.PathMotion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.board.layout.BoardLayout;
import tordania.camera2.TileGrid;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.io.ModelLoader;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.scene.Scene;
import tordania.core.GameUtil;
import tordania.texture.BitmapTexture;
import tordania.transform.EulerTransform;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ConstructionProgress implements SceneNode {
	
	/**
	 * Guards loadBuffers so the static buffers and texture ids below are created once and then
	 * shared by every instance.
	 */
	private static boolean buffersReady = false;
	
	/**
	 * Four texture-coordinate sets of 40 floats each, indexed by layout kind; set 3 is the
	 * coordinate set every cube starts with in init.
	 */
	private static FloatBuffer [] progressBuffers = null;
	private static int progressCubesTextureId = -1;
	
	private static int progressTextureId = -1;
	private static int progressWTextureId = -1;
	private static int molotTextureId = -1;
	private static int toporTextureId = -1;
	
	private static int progressArrowTextureId = -1;
	
	/**
	 * Fraction of build time done, recomputed by updateTime and clamped to 1 by updateProgress.
	 */
	private float progress; 
	
	private Vec3 origin; 
	
	/**
	 * Time of the previous update, used to turn the frame gap into rotation and movement amounts.
	 */
	private long lastTime;
	
	private ModelGroup group;
	
	private Renderable topSprite;
	private Renderable toolSprite;
	
	private PointRotationY topBox;
	private PointRotationY baseBox;
	
	private EulerTransform toolArm;
	private EulerTransform toolArmBack;
	
	private FrameAnimation2 willagerUnit;
	private FrameAnimation2 builderUnit;
	
	private PathMotion walkPath;
	
	/**
	 * walking and waitingForward drive the builder cycle: wait for the walker to stop, then play
	 * the builder until step reaches totalSteps.
	 */
	private boolean walking = false;
	private boolean waitingForward = true;
	private int step = 0;
	/**
	 * cycleLength is the builder's frame count minus one and is used as a modulus, so the builder
	 * sprite needs at least two frames.
	 */
	private int cycleLength = 0;
	private int totalSteps = 0;
	
	private int topTextureId = -1;
	private int toolTextureId = -1;
	
	/**
	 * Starts true and is cleared by init; it becomes true again only in updateProgress, after
	 * which update returns true without drawing.
	 */
	public boolean complete = true;

	private boolean armUp = true;
	
	/**
	 * Count of cube segments already given their kind's coordinates; init fills segment 0 and
	 * leaves this at 1.
	 */
	private int lastSegment = 0;
	
	private int levelIndex;
	
	private int slot;
	private float scale;
	private float armLength;
	
	private StateContainer building;
	private Scene unit;
	
	/**
	 * Layout posX at construction; updateTime adds elapsed milliseconds to it, so ticks already
	 * done before this object existed count toward progress.
	 */
	private final int startTicks;
	private long startTime;
	
	public ConstructionProgress(int slot, float scale, int levelIndex, StateContainer building, Scene unit){
		this(slot,scale,levelIndex,building,unit,3.0f);
	}
	
	/**
	 * armLength is 1 + armExtra, so the default of 3 puts the kind-1 arrow at height 4 and bobArm
	 * keeps it between 3.5 and 4.5. loadBuffers runs before init because init reads the static
	 * buffers and texture ids.
	 */
	public ConstructionProgress(int slot, float scale, int levelIndex, StateContainer building, Scene unit, float armExtra){
		loadBuffers();
		this.levelIndex = levelIndex;
		this.slot = slot;
		this.scale = scale;
		this.building = building;
		this.unit = unit;
		this.armLength = 1f+armExtra;
		startTicks = building.basicData.layout.posX;
		startTime = System.currentTimeMillis();
		init();
	}
	
	/**
	 * Turns progress into a count of filled tenths. For each newly reached tenth it copies the
	 * kind's 40-float set into that cube's slot, starting at float i*40. Example: progress 0.57
	 * gives (int)57/10 = 5; with lastSegment 1, segments 1 to 4 are written and lastSegment ends
	 * at 5. Progress above 1 is clamped and marks the effect complete, so at most 10 segments are
	 * filled.
	 */
	private void updateProgress(long time){
		
		if(progress>1){
			complete = true;
			progress = 1;
		}
		
		int steps = (int)(progress*100)/10;
		
		if(steps>lastSegment){
			
			for(int i=lastSegment; i<steps;i++){
			
				// The buffer is static and shared, so it is rewound before the write and again
				// before the range update, and both start at its first float.
				progressBuffers[building.basicData.layout.kind].position(0);
				group.getFlags().texCoords.setPosition(i*40);
				group.getFlags().texCoords.writeBuffer(progressBuffers[building.basicData.layout.kind]);
				progressBuffers[building.basicData.layout.kind].position(0);
				// Pushes the same 40-float range at i*40 through updateSubData so the new segment
				// takes effect.
				group.getFlags().texCoords.updateSubData(progressBuffers[building.basicData.layout.kind],(i)*40,40,true);
				
				lastSegment++;
			
			}
			
		}
		
		
	}
	
	/**
	 * Swings the arm about Z between -5 and -80 degrees at 0.2 degrees per millisecond since
	 * lastTime. It returns the direction for the next frame, which the caller stores in armUp. A
	 * 16 ms frame turns it 3.2 degrees; a turn above 45 degrees, such as 60 from a 300 ms gap, is
	 * replaced by a fixed 20 so a stall does not jump the arm.
	 */
	private boolean swingArm(long time, EulerTransform arm, boolean up){
		float delta;
		float step = 20.0f;
		
		if(up){
			delta = (time-lastTime)*0.2f;
			if(delta>45) delta = step;
			arm.rotate(Axis.Z,-delta);
			// Passing a limit snaps the angle back onto it and reverses the direction.
			if(arm.getRotation(Axis.Z)<-80){
				arm.setRotation(Axis.Z,-80.0f);
				up = false;
			}
		}else{
			delta = (time-lastTime)*0.2f;
			if(delta>45) delta = step;
			arm.rotate(Axis.Z,delta);
			if(arm.getRotation(Axis.Z)>-5){
				arm.setRotation(Axis.Z,-5.0f);
				up = true;
			}
		}
		
		return up;
	}
	
	/**
	 * Moves the tool along Y by 0.001 units per millisecond between armLength-0.5 and
	 * armLength+0.5, reversing at each limit. It also spins the tool about Y at 0.075 degrees per
	 * millisecond, so a 16 ms frame moves it 0.016 units and turns it 1.2 degrees.
	 */
	private void bobArm(long time){
		
		float delta = (time-lastTime);
		
		
		if(armUp){
			toolArm.translate(Axis.Y,0.001f*delta);
			if(toolArm.getPosition(Axis.Y)>(armLength+0.5f)){
				toolArm.setPosition(Axis.Y,armLength+0.5f);
				armUp = false;
			}
		}else{
			toolArm.translate(Axis.Y,0.001f*-delta);
			if(toolArm.getPosition(Axis.Y)<(armLength-0.5f)){
				toolArm.setPosition(Axis.Y,armLength-0.5f);
				armUp = true;
			}
		}
		
		toolArm.rotate(Axis.Y,0.075f*delta);
		
		
	}
	
	private void init(){
		
		complete = false;

		// Only scene types 7 and 15 set origin, which the rest of init reads.
		if(unit.sceneType==7){
			
			origin = new Vec3(BoardLayout.getBaseTile(levelIndex).getValues()[0], 
					BoardLayout.getBaseTile(levelIndex).getValues()[1], 
					BoardLayout.getBaseTile(levelIndex).getValues()[2]);
			
			// The walker circles a square of half-width rad around the base tile at height 0.12;
			// zoomLevel 4 gives rad 2 and a 4 by 4 square.
			float rad = unit.zoomLevel*0.5f;
			
			// Waypoints alternate corner and edge midpoint, starting at the (+x, -z) corner;
			// update treats even and odd stop indices differently.
			float [][] waypoints = new float [8][3];
			
			waypoints[0] = new float[] {origin.x+rad,0.12f,origin.z-rad};
			waypoints[1] = new float[] {origin.x,0.12f,origin.z-rad};
			waypoints[2] = new float[] {origin.x-rad,0.12f,origin.z-rad};
			waypoints[3] = new float[] {origin.x-rad,0.12f,origin.z};
			waypoints[4] = new float[] {origin.x-rad,0.12f,origin.z+rad};
			waypoints[5] = new float[] {origin.x,0.12f,origin.z+rad};
			waypoints[6] = new float[] {origin.x+rad,0.12f,origin.z+rad};
			waypoints[7] = new float[] {origin.x+rad,0.12f,origin.z};
			
			
			willagerUnit = new FrameAnimation2((FrameAnimation2)unit.world.getNamedSprite("willager"));
			willagerUnit.setTransform(new PointRotationY(0,0,0,0));
			walkPath = new PathMotion(waypoints,0,true);
			
			builderUnit = new FrameAnimation2((FrameAnimation2)unit.world.getNamedSprite("builder"));
			// The builder takes the walker's transform so it is drawn where the walker stopped.
			builderUnit.setTransform(willagerUnit.getTransform());
			cycleLength = builderUnit.getFrameCount()-1;
			// An 8-frame builder gives cycleLength 7 and totalSteps 23.
			totalSteps = builderUnit.getFrameCount()*3-1;
			
		}else if(unit.sceneType==15){
			
			origin = TileGrid.indexToPosition(levelIndex,slot,scale);
			
		}
		
		group = new ModelGroup(progressCubesTextureId);
		
		ModelLoader sprites = new ModelLoader();
		
		// Flags 37 is tested before the kind checks, so it wins over kinds 0 and 2; flags 22 drops
		// the top sprite only when kind is neither 0 nor 2.
		if(building.basicData.layout.state.flags==37){
			
			topSprite = (Renderable) AppContext.getModels().getNamedSprite("progressw");
			topBox = new PointRotationY(origin.x,0.16f,origin.z,0);
			topTextureId = progressWTextureId;
			
		}else if(building.basicData.layout.kind==0){
			
			topSprite = (Renderable) AppContext.getModels().getNamedSprite("stroika");
			topTextureId = topSprite.getMaterial().getTextureHandle();
			topBox = new PointRotationY(origin.x,0.075f,origin.z,0);
			topBox.setScale(10);
			
		}else if(building.basicData.layout.kind==2){
			
			topSprite = (Renderable) AppContext.getModels().getNamedSprite("demontage");
			topTextureId = topSprite.getMaterial().getTextureHandle();
			topBox = new PointRotationY(origin.x,0.075f,origin.z,0);
			topBox.setScale(6);
			
		}else if(building.basicData.layout.state.flags==22){
			
			topSprite = null;
			
		}else{
			topSprite = (Renderable) AppContext.getModels().getNamedSprite("progress"+(int)building.basicData.layout.kind);
			topTextureId = progressTextureId;
			topBox = new PointRotationY(origin.x,0.075f,origin.z,0);
		}
			
		if(topSprite!=null) topSprite.setTransform(topBox);
		
		Renderable cube = sprites.loadModel("progresscube",false);
		
		float [] texcoords = new float[40];
		
		// Every cube starts with coordinate set 3, copied into the template cube before it is
		// added ten times.
		progressBuffers[3].position(0);
		progressBuffers[3].get(texcoords);
		cube.getFlags().texCoords.data = texcoords;

		if(building.basicData.layout.kind==1){
			// Cubes are stacked 0.28 units apart, from y 0 to 2.52.
			for(int i=0;i<10;i++) group.addModelTransformed(cube, new PointRotationY(0,0.28f*i,0,0));
		}else{
			for(int i=0;i<10;i++) group.addModelTransformed(cube, new PointRotationY(0,0.28f*i,0,0));	
		}
		
		group.flushBuffers();
		
		// Segment 0 gets the kind's coordinate set at once, which is why lastSegment becomes 1 and
		// updateProgress starts at segment 1.
		group.getFlags().texCoords.setPosition(0);
		
		progressBuffers[building.basicData.layout.kind].position(0);
		group.getFlags().texCoords.writeBuffer(progressBuffers[building.basicData.layout.kind]);
		lastSegment++;

		if(building.basicData.layout.kind==1){
			if(building.basicData.layout.state.flags==22){
				baseBox = new PointRotationY(origin.x+0.65f,0.05f,0.65f+origin.z,0);
				baseBox.setScale(1.8f);
			}else{
				baseBox = new PointRotationY(origin.x+0.23f,0.05f,0.48f+origin.z,0);
			}
		}else{
			baseBox = new PointRotationY(origin.x+0.1f,0.05f,origin.z,0);
		}
		
		group.setTransform(baseBox);

		// Only kinds 0, 1 and 2 assign toolArm and toolSprite, which update uses every frame. Kind
		// 0 draws its tool twice: from a front arm at +0.4 on x and from a back arm at -0.4 turned
		// 180 degrees about Y.
		if(building.basicData.layout.kind==0){
			toolArm = new EulerTransform(0.4f+origin.x,1.8f,origin.z,0,0,0);
			toolArmBack = new EulerTransform(-0.4f+origin.x,1.8f,origin.z,0,180,0);
			toolSprite = (Renderable) AppContext.getModels().getNamedSprite("molot");
			toolTextureId = molotTextureId;
		}else if(building.basicData.layout.kind==1){
			toolArm = new EulerTransform(origin.x,armLength,origin.z,0,0,0);
			toolArm.setScale(2);
			toolSprite = (Renderable) AppContext.getModels().getNamedSprite("progressarrow");
			toolTextureId = progressArrowTextureId;
		}else if(building.basicData.layout.kind==2){
			toolArm = new EulerTransform(0.35f+origin.x,2f,origin.z,0,0,0);
			toolSprite = (Renderable) AppContext.getModels().getNamedSprite("topor");
			toolTextureId = toporTextureId;
		}
			
		// Seeds lastTime with the last frame time so the first update's delta spans about one
		// frame instead of the time since zero.
		lastTime = GameUtil.getLastFrameTime();
	
	}
	
	/**
	 * Writes ticks done back into the layout and derives progress from them. Example: startTicks
	 * 2000, posY 10000 and 3000 ms elapsed give posX 5000 and progress 0.5. The division is in
	 * float, so a posY of 0 with ticks done yields infinity, which updateProgress clamps and
	 * treats as complete.
	 */
	private void updateTime(long time){
		
		float elapsed = time-startTime;
		
		building.basicData.layout.posX = startTicks+(int)elapsed;
		progress = (elapsed+startTicks)/(float)building.basicData.layout.posY;
		
	}
	
	/**
	 * Runs only while buffersReady is false. Each buffer is 160 bytes of native-order direct
	 * memory, which is 40 floats, the size of one cube's slot written at i*40; each buffer is
	 * rewound after filling.
	 */
	private void loadBuffers(){
		
		if(!buffersReady){
			
			// texture coordinate sets, indexed by timing kind
			progressBuffers = new FloatBuffer[4];
			
			progressBuffers[0] = ByteBuffer.allocateDirect(160).order(ByteOrder.nativeOrder()).asFloatBuffer();
			progressBuffers[0].put(new float[]{0.45F, 0.45F, 0.0F, 0.45F, 0.0F, 0.0F, 0.45F, 0.0F, 0.45F, 0.0F, 0.45F, 0.45F,
					0.0F, 0.45F, 0.0F, 0.0F, 0.45F, 0.0F, 0.45F, 0.45F, 0.0F, 0.45F, 0.0F, 0.0F, 0.45F, 0.0F, 0.45F,
					0.45F, 0.0F, 0.45F, 0.0F, 0.0F, 0.45F, 0.0F, 0.45F, 0.45F, 0.0F, 0.45F, 0.0F, 0.0F}).position(0);
			
			progressBuffers[1] = ByteBuffer.allocateDirect(160).order(ByteOrder.nativeOrder()).asFloatBuffer();
			progressBuffers[1].put(new float[]{1.0F, 0.45F, 0.55F, 0.45F, 0.55F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.45F, 0.55F,
					0.45F, 0.55F, 0.0F, 1.0F, 0.0F, 1.0F, 0.45F, 0.55F, 0.45F, 0.55F, 0.0F, 1.0F, 0.0F, 1.0F, 0.45F,
					0.55F, 0.45F, 0.55F, 0.0F, 1.0F, 0.0F, 1.0F, 0.45F, 0.55F, 0.45F, 0.55F, 0.0F}).position(0);

			progressBuffers[2] = ByteBuffer.allocateDirect(160).order(ByteOrder.nativeOrder()).asFloatBuffer();
			progressBuffers[2].put(new float[]{0.485F, 1.0F, 0.0F, 1.0F, 0.0F, 0.515F, 0.485F, 0.515F, 0.485F, 0.515F, 0.485F,
					1.0F, 0.0F, 1.0F, 0.0F, 0.515F, 0.485F, 0.515F, 0.485F, 1.0F, 0.0F, 1.0F, 0.0F, 0.515F, 0.485F,
					0.515F, 0.485F, 1.0F, 0.0F, 1.0F, 0.0F, 0.515F, 0.485F, 0.515F, 0.485F, 1.0F, 0.0F, 1.0F, 0.0F,
					0.515F}).position(0);
			
			progressBuffers[3] = ByteBuffer.allocateDirect(160).order(ByteOrder.nativeOrder()).asFloatBuffer();
			progressBuffers[3].put(new float[]{1.0F, 1.0F, 0.55F, 1.0F, 0.55F, 0.55F, 1.0F, 0.55F, 1.0F, 0.55F, 1.0F, 1.0F, 0.55F,
					1.0F, 0.55F, 0.55F, 1.0F, 0.55F, 1.0F, 1.0F, 0.55F, 1.0F, 0.55F, 0.55F, 1.0F, 0.55F, 1.0F, 1.0F,
					0.55F, 1.0F, 0.55F, 0.55F, 1.0F, 0.55F, 1.0F, 1.0F, 0.55F, 1.0F, 0.55F, 0.55F}).position(0);
			
			// Texture ids are registered once and kept in static fields shared by all instances.
			progressCubesTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("progresscubes"));
			progressTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("progress"));
			progressWTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("progressw"));
			molotTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("molot"));
			toporTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("topor"));
			progressArrowTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("progressarrow"));
			
			buffersReady = true;
			
		}

	}

	public int getLevelIndex(){
		return levelIndex;
	}
	
	/**
	 * The SceneNode hooks below do nothing or return null; animation and drawing happen only in
	 * update(time, gl, camera, light).
	 */
	@Override
	public void attach(CullVolume volume) {

	}

	@Override
	public void attach(Motion motion) {

	}

	@Override
	public MeshRenderer getFlags() {
		return null;
	}

	@Override
	public RenderState getMaterial() {
		return null;
	}

	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		
	}

	@Override
	public void setTransform(Transform transform) {
		
	}

	@Override
	public void update() {

	}

	@Override
	public Transform getTransform() {
		return null;
	}

	public boolean update(long time, AndroidGL20 gl, Camera camera, Light light) {
		
		if(!complete){
		
			// updateTime runs first so updateProgress fills segments from this frame's progress.
			updateTime(time);
			updateProgress(time);

			if(willagerUnit!=null){
				
				// While the path still moves the walker, only the walker is drawn; once it stops,
				// the builder logic below takes over.
				if(walkPath.apply(willagerUnit.getTransform())){
					willagerUnit.render(gl, camera, light);
				}else{
					
					if(waitingForward){
						
						// At an even stop index the walker restarts at once; at an odd one the
						// builder turns 90 degrees and starts working.
						int stepcount = walkPath.getNextIndex()-1;
						
						if(stepcount%2==0){
							walkPath.restart();
						}else{
							builderUnit.getTransform().rotate(Axis.Y, 90);
							walking = true;
							waitingForward = false;
						}
						
					}
					
					
					
					if(walking){
						// step advances only when the builder's frame equals step modulo
						// cycleLength, so it counts frames as the animation reaches them; with
						// cycleLength 7 and totalSteps 23 this is about three passes.
						if(builderUnit.getFrameIndex()==step%cycleLength){
							step++;
						}
						
						builderUnit.render(gl, camera, light);
						
						// After totalSteps the builder turns back 90 degrees and the walker
						// resumes its path.
						if(step>=totalSteps){
							
							step = 0;
							walking = false;
							waitingForward = true;
							builderUnit.getTransform().rotate(Axis.Y, -90);
							walkPath.restart();
						}
					}
							
				}
	
			}
			
			if(building.basicData.layout.kind==1){
				bobArm(time);
			}else{
				armUp = swingArm(time, toolArm, armUp);
			}
			
			
			// complete turns true only inside updateProgress above, so this -0.01 degrees per
			// millisecond turn happens on the frame progress reaches 1; later calls skip this
			// whole branch.
			if(complete){
				float delta = (time-lastTime)*-0.01f;
				baseBox.rotate(Axis.Y, delta);
				toolArm.rotate(Axis.Y, delta);
			}
			
			group.render(gl, camera, light);
			
			// Transform and texture are reapplied right before drawing rather than relied on from
			// init.
			if(topSprite!=null) topSprite.setTransform(topBox);
			if(topSprite!=null) topSprite.getMaterial().setTextureHandle(topTextureId);
			if(topSprite!=null) topSprite.render(gl, camera, light);
			
			// The tool sprite gets the same treatment and is drawn once per arm.
			toolSprite.getMaterial().setTextureHandle(toolTextureId);
			toolSprite.setTransform(toolArm);
			toolSprite.render(gl, camera, light);
			
			if(building.basicData.layout.kind==0){
				// The back arm mirrors the front swing: a front Z of -80 gives -10, and -5 gives
				// -85. It also copies the front arm's Y turn.
				toolArmBack.setRotation(Axis.Z,-90-toolArm.getRotation(Axis.Z));
				toolArmBack.setRotation(Axis.Y,toolArm.getRotation(Axis.Y));
				toolSprite.setTransform(toolArmBack);
				toolSprite.render(gl, camera, light);
			}
			
			// Recorded after all animation so every delta above measures the gap since the
			// previous frame.
			lastTime = time;

			return false;
			
		}else{
			return true;
		}

	}
	
	/**
	 * Returns the layout's state container, not the container passed to the constructor.
	 */
	public StateContainer getBuilding(){
		return building.basicData.layout.state;
	}
	
}
