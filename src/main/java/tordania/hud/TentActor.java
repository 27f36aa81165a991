/*
 * Draws one tent on the board: a tent quad with an animated flag, an optional fading shine, an
 * optional clock badge, and a selection highlight drawn through a separate call. The flag, shine
 * and clock reuse static meshes and models, while each tent has its own renderables and
 * transforms. setTransform places every overlay from the tent's transform, so it must run after
 * createClock for a clock to be positioned. updateSelection turns the tent's world rectangle into
 * screen pixels for a help overlay, and starts a camera fling when the tent is partly off screen.
 * Several highlight toggles each act only for one tent state.
 */
package tordania.hud;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.HelpBarrier;
import app.proto.ScriptBlock;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.effect2.FadeEffect;
import tordania.g.mesh.QuadMesh;
import tordania.camera2.TouchController;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class TentActor extends QuadMesh {
    /**
     * Shared by all tents; each tent makes its own flag model from it.
     */
    private static AnimatedModel tentModel;
	private static QuadMesh shineMesh;
	private static QuadMesh selectMesh;
	private static QuadMesh clockMesh;
	private AnimatedModel flagModel;
	private final int type;
	private final int team;
	private final int tentState;
	private float offsetX;
	private float offsetZ;
	private float shineOffsetX;
	private float shineOffsetZ;
	private Renderable shineRenderable;
	private Renderable selectRenderable;
	private int selectedIndex = -1;
	private Renderable clockRenderable;
	private float clockOffsetX;
	private float clockOffsetZ;
	public TentActor(int _team, int _type, int _state){
		super(1.7f, 0.85f, 1, 1, null, false, true);
		// Team 0 forces type and tentState to 0. Texture choices below read the raw _state instead
		// of the stored value.
		type = _team == 0 ? 0 : _type;
		team = _team;
		tentState = _team == 0 ? 0 : _state;
		getFlags().depthTestEnabled = false;
		getFlags().clearHostCopies();
		if(_state == 1)getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atentmy"));
		else getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atent"+type));
		if(tentModel==null){
			tentModel = new AnimatedModel(new QuadMesh(0.425f, 0.425f, 1, 1, null, false,
				    true), 256, 256, 64, 64, 15, 60f);
			tentModel.getFlags().depthTestEnabled = false;
			tentModel.getFlags().clearHostCopies();
		}
		flagModel = new AnimatedModel(tentModel);
		// Gives a random start frame from 0 to 14, within the model's 15 frames.
		flagModel.setFrame((int)(Math.random()*100)%15);
		flagModel.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atentflag"+type));
		flagModel.setTransform(new PointRotationY());
		
		if(shineMesh==null){
			shineMesh = new QuadMesh(0.85f, 1.7f, 1, 1, null, false,
				    true);
			shineMesh.getFlags().depthTestEnabled = false;
			shineMesh.getFlags().clearHostCopies();
			shineMesh.getMaterial().setTextureByName("faone");
		}
		// Only tents of team 2 with a nonzero type get the fading shine; for all others
		// shineRenderable stays null.
		if(team==2 && type!=0){
			shineRenderable = new Renderable(shineMesh, true);
			if(_state == 1)shineRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atentshinemy"));
			else shineRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atentshine"+type));
			shineRenderable.setTransform(new PointRotationY());
			shineRenderable.attach(new FadeEffect(null,0.1f, 1.1f, (float)Math.random()+0.1f, 0.0015f));
		}
		
		if(selectMesh==null){
			selectMesh = new QuadMesh(1.7f, 0.85f, 1, 1, null, false,
				    true);
			selectMesh.getFlags().depthTestEnabled = false;
			selectMesh.getFlags().clearHostCopies();
			selectMesh.getMaterial().setTextureByName("faone");
		}
		selectRenderable = new Renderable(selectMesh, true);
        selectRenderable.setTransform(new PointRotationY());
		selectRenderable.attach(new FadeEffect(null,0.3f, 1.1f, 0.6f, 0.0015f));
		// Hidden at first; the show and hide methods below switch it on or off for the matching
		// state.
		selectRenderable.getMaterial().setVisible(false);
		// The highlight texture follows _state: 0 gives empty, 1 gives own, and any other value
		// gives attack.
		if(_state==0){
			selectRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aselectempty"));
		}else if(_state==1){
			selectRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aselectmy"));
		}else{
			selectRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aselectattack"));
		}
	}
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * The light must be a DirectionalLight, because the fade effect receives it cast to that type.
	 */
	public void renderSelect(AndroidGL20 gl, Camera camera, Light light){
		if(selectRenderable.getMaterial().isVisible()){
			FadeEffect sh = ((FadeEffect)selectRenderable.getRenderListener());
			sh.setTarget((DirectionalLight)light);
			selectRenderable.render(gl, camera, light);
		}
	}
	
	public void updateSelection(Element2 el, ScriptBlock currentBlock, TouchController touchController){
		// Acts only for a paint element, after a transform is set, and when HelpBarrier accepts
		// the selected index for the current block.
		if(el.type == ActionCodes.ACTION_PAINT && texture!=null && HelpBarrier.instance.replaceContentIfCurrent(selectedIndex, currentBlock)){
			// frameSize is the tent's world width: the 1.7 quad width times the transform's X
			// scale.
			float frameSize = 1.7f*texture.getScale(Axis.X);
			float textureX = texture.getPosition(Axis.X);
			float textureZ = texture.getPosition(Axis.Z);
			float camX = touchController.getCamera().position.x;
			float camZ = touchController.getCamera().position.z;
			float camWidth = touchController.getProjection().x*2.0f;
			float camHeight = touchController.getProjection().y*2.0f;
			int vw = Camera.getViewport()[2];
			int vh = Camera.getViewport()[3];
			// move the camera when the tent is not fully on screen
			if(!touchController.isAnimating() && (0.85f+textureX>0.5f*camWidth+camX || textureX-0.85f<camX-0.5f*camWidth || textureZ-0.85f<camZ-0.5f*camHeight || 0.85f+textureZ>0.5f*camHeight+camZ)){
				touchController.startFling(textureX, textureZ, 2f);
			}
			// World-to-pixel conversion, with Z as the screen's vertical axis. Example: with the
			// tent at the camera's X, camWidth 10, frameSize 1.7 and vw 1000, x = (5-0.85)/10*1000
			// = 415 and width = 1000*1.7/10 = 170.
			HelpBarrier.instance.setTarget(
					(int)((textureX-camX+0.5f*camWidth-0.5f*frameSize)/camWidth*vw), 
					(int)((textureZ-camZ+0.5f*camHeight-0.5f*frameSize)/camHeight*vh), 
					(int)(vw*frameSize/camWidth), 
					(int)(frameSize*vh/camHeight));
		}
	}
	
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		if (isVisible(camera)){
			if (renderListener != null)
				renderListener.apply(texture);
			// Tent, flag, shine and clock are drawn with GL_ONE source blending, and the usual
			// alpha blending is restored after them. Depth testing is off on these meshes, so draw
			// order alone keeps the overlays on top.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			mesh.draw(gl, state, texture, camera, light);
			flagModel.render(gl, camera, light);
			if(shineRenderable!=null){
				FadeEffect sh = ((FadeEffect)shineRenderable.getRenderListener());
				sh.setTarget((DirectionalLight)light);
				shineRenderable.render(gl, camera, light);
			}
			if(clockRenderable!=null){
				clockRenderable.render(gl, camera, light);
			}
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
	}
	public void createClock(int clockIdx){
		if(clockMesh == null){
			clockMesh = new QuadMesh(0.425f, 0.425f, 1, 1, null, false, true);
			clockMesh.getFlags().depthTestEnabled = false;
			clockMesh.getFlags().clearHostCopies();
		}
		clockRenderable = new Renderable(clockMesh, true);
		// clockIdx is clamped to at most 4 when the texture name is built.
		clockRenderable.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aclock"+Math.min(clockIdx,4)));
		clockRenderable.setTransform(new PointRotationY());
	}
	@Override
	public void setTransform(Transform transform) {
		// The field named texture holds the tent's transform, and isVisible and render use it.
		texture = transform;
    	// Flag and shine offsets come from GameUtil.tileOffset, with different pixel inputs for
    	// type 0, own tents (tentState 1) and other tents. Each input is scaled by the transform's
    	// X and Z scale.
    	if(type==0){
	    	offsetX = GameUtil.tileOffset(90, 256, transform.getScale(Axis.X)*1.7f, transform.getScale(Axis.Z)*0.425f);
	    	offsetZ = GameUtil.tileOffset(38, 128, transform.getScale(Axis.X)*0.85f, transform.getScale(Axis.Z)*0.2125f);
    	}else{
	    	if(tentState==1){
		    	offsetX = GameUtil.tileOffset(32, 256, transform.getScale(Axis.X)*1.7f, transform.getScale(Axis.Z)*0.425f);
		    	offsetZ = GameUtil.tileOffset(40, 128, transform.getScale(Axis.X)*0.85f, transform.getScale(Axis.Z)*0.2125f);
		    	shineOffsetX = GameUtil.tileOffset(64, 256, transform.getScale(Axis.X)*1.7f, transform.getScale(Axis.Z)*0.85f);
		    	shineOffsetZ = GameUtil.tileOffset(-103-8, 128, transform.getScale(Axis.X)*0.85f, transform.getScale(Axis.Z)*1.7f);
	    	}else{
		    	offsetX = GameUtil.tileOffset(46, 256, transform.getScale(Axis.X)*1.7f, transform.getScale(Axis.Z)*0.425f);
		    	offsetZ = GameUtil.tileOffset(50, 128, transform.getScale(Axis.X)*0.85f, transform.getScale(Axis.Z)*0.2125f);
		    	shineOffsetX = GameUtil.tileOffset(60, 256, transform.getScale(Axis.X)*1.7f, transform.getScale(Axis.Z)*0.85f);
		    	shineOffsetZ = GameUtil.tileOffset(-103, 128, transform.getScale(Axis.X)*0.85f, transform.getScale(Axis.Z)*1.7f);
	    	}
    	}
    	flagModel.getTransform().setPosition(transform.getPosition(Axis.X)+offsetX, transform.getPosition(Axis.Y), transform.getPosition(Axis.Z)+offsetZ);
    	flagModel.getTransform().setScale(transform.getScale(Axis.X));
    	// The highlight is shifted 0.17 in Z and is not scaled by the offsets above.
    	selectRenderable.getTransform().setPosition(transform.getPosition(Axis.X), transform.getPosition(Axis.Y), transform.getPosition(Axis.Z)+0.17f);
    	selectRenderable.getTransform().setScale(transform.getScale(Axis.X));
    	if(shineRenderable!=null){
	    	shineRenderable.getTransform().setPosition(transform.getPosition(Axis.X)+shineOffsetX, transform.getPosition(Axis.Y), transform.getPosition(Axis.Z)+shineOffsetZ);
	    	shineRenderable.getTransform().setScale(transform.getScale(Axis.X));
    	}
    	if(clockRenderable!=null){
    		// The clock sits 0.2975 (0.425*0.7) from the tent in both X and Z, whatever the tent's
    		// scale.
    		clockOffsetX = 0.425f*0.7f;
    		clockOffsetZ = 0.425f*0.7f;
    		clockRenderable.getTransform().setPosition(transform.getPosition(Axis.X)+clockOffsetX, transform.getPosition(Axis.Y), transform.getPosition(Axis.Z)+clockOffsetZ);
	    	clockRenderable.getTransform().setScale(transform.getScale(Axis.X));
    	}
	}
	public void showSelectedHighlight() {
		if(this.tentState==0)selectRenderable.getMaterial().setVisible(true);
	}
	public void hideSelectedHighlight() {
		if(this.tentState==0)selectRenderable.getMaterial().setVisible(false);
	}
	public void showTeamHighlight() {
		if(this.tentState==1)selectRenderable.getMaterial().setVisible(true);
	}
	public void hideTeamHighlight() {
		if(this.tentState==1)selectRenderable.getMaterial().setVisible(false);
	}
	public void showAttackHighlight() {
		// Showing requires a team other than 2, but hiding below checks only the state.
		if(this.tentState==3 && this.team!=2)selectRenderable.getMaterial().setVisible(true);
	}
	public void hideAttackHighlight() {
		if(this.tentState==3)selectRenderable.getMaterial().setVisible(false);
	}
	/**
	 * Hides the highlight whatever the state, unlike the state-specific hide methods.
	 */
	public void hideAllHighlights() {
		selectRenderable.getMaterial().setVisible(false);
	}
	public boolean isHighlightVisible() {
		return selectRenderable.getMaterial().isVisible();
	}
	public int getTeam() {
		return team;
	}
	public int getState() {
		return tentState;
	}
	/**
	 * A tent that shows a clock is still waiting on its timer.
	 */
	public boolean isReady() {
		return clockRenderable == null;
	}
}
