/*
 * Builds a layered scene for the battle screen. The constructor registers it with the frame
 * handler, fills slotIds, and stacks textured quads at three depths: a back layer two units behind
 * the board, quads on the board plane, and front pieces two units ahead, each sized by the camera
 * height so it covers the intended share of the view. Most quads carry a wave effect from
 * getWaveEffect, and the face carries its own fade effect. renderObjects draws the primary list,
 * then the board cells, then the secondary and overlay lists with alpha blending. Each QuadMesh
 * here has depth testing turned off, so that draw order decides what covers what.
 */
package tordania.scene2;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.effect.Renderable;
import tordania.effect2.FadeEffect;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.transform.PointRotationY;

public class JungleScene extends BattleScreen  {

	public JungleScene()
	{
		super();
		
		// The constructor stores itself here, so getInstance can return the scene even though it
		// discards the result of new; a second direct construction would overwrite this field and
		// register again.
		instance = this;
		
		// The frame handler is keyed by requestedState, so the value has to be set before the
		// register call below.
		requestedState = 3;
		
		AppContext.getFrameHandler().register(requestedState, this);
		
		
		initTileIndices();
		
		// scale the back layer so it still fills the view two units behind the board
		float tier = cursor.getCamera().position.y;
		float dz = -2.0f + tier;
		
		// Worked example: with the camera at height 10, dz is 8 and factor is 1.25, so the back
		// quad is 1.25 cell widths wide and 0.625 cell heights tall.
		float factor = tier/dz;
		float bWidth = cellWidth*factor;
		float bHeight = cellHeight*0.5f*factor;
		
		QuadMesh background = new QuadMesh(bWidth, bHeight, 1, 1, null, false, true);
		background.getFlags().depthTestEnabled = false;
		// Placed at y -2 and shifted by half its own height, so on the third axis it spans from
		// -bHeight to 0, one side of the board centre.
		background.setTransform(new PointRotationY(0f, -2f, -bHeight*0.5f, 0f));
		background.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adaleback"));
		addObject(background);
		
		// Board-plane quad of exactly one cell, at the origin, with a texture handle plus a second
		// texture set by name.
		QuadMesh bg = new QuadMesh(cellWidth, cellHeight, 1, 1, null, false, true);
		bg.getFlags().depthTestEnabled = false;
		bg.setTransform(new PointRotationY(0f, 0f, 0f,  0f));
		bg.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalebase"));
		bg.getMaterial().setTextureByName("etcalpha");
		addObject(bg);
		
		float w = pixelToWorldX(256);
		
		QuadMesh face = new QuadMesh(w, w, 1, 1, null, false, true);
		face.getFlags().depthTestEnabled = false;
		// The pixel values mark a corner of the quad, and adding half its size moves the transform
		// to the quad's centre; the face, 256 pixels square, sits at pixelToWorldZ(1108)+w/2
		// across and pixelToWorldY(194)+w/2 on the third axis.
		face.setTransform(new PointRotationY(pixelToWorldZ(1108)+w*0.5f, 0f, pixelToWorldY(194)+w*0.5f, 0f));
		face.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adaleface4"));
		// The face gets its own FadeEffect built here instead of one from getWaveEffect.
		face.attach(new FadeEffect(camera, -4.5f, 4.5f, 0, 0.001f));
		face.getMaterial().setTextureByName("etcfa");
		addObject(face);
		
		float ww = pixelToWorldX(128);
		float w2 = pixelToWorldX(256);
		
		QuadMesh lavatree2 = new QuadMesh(ww, w2, 1, 1, null, false, true);
		lavatree2.getFlags().depthTestEnabled = false;
		lavatree2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavatree2"));
		lavatree2.setTransform(new PointRotationY(pixelToWorldZ(384)+ww*0.5f, 0f, pixelToWorldY(88)+w2*0.5f, 0f));
		lavatree2.attach(getWaveEffect());
		lavatree2.getMaterial().setTextureByName("etcfa");
		addObject(lavatree2);
		
		// Built from lavatree2, so it keeps that quad's 128 by 256 pixel size; for each copy only
		// the texture, the position and its own wave effect are set.
		Renderable lavatree3 = new Renderable(lavatree2, true);
		lavatree3.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavatree3"));
		lavatree3.setTransform(new PointRotationY(pixelToWorldZ(644)+ww*0.5f, 0f, pixelToWorldY(88)+w2*0.5f, 0f));
		lavatree3.attach(getWaveEffect());
		addObject(lavatree3);
		
		Renderable lavatree4 = new Renderable(lavatree2, true);
		lavatree4.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavatree4"));
		lavatree4.setTransform(new PointRotationY(pixelToWorldZ(915)+ww*0.5f, 0f, pixelToWorldY(66)+w2*0.5f, 0f));
		lavatree4.attach(getWaveEffect());
		addObject(lavatree4);
		
		Renderable lavatree5 = new Renderable(lavatree2, true);
		lavatree5.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavatree5"));
		lavatree5.setTransform(new PointRotationY(pixelToWorldZ(1484)+ww*0.5f, 0f, pixelToWorldY(92)+w2*0.5f, 0f));
		lavatree5.attach(getWaveEffect());
		addObject(lavatree5);
		
		Renderable lavatree6 = new Renderable(lavatree2, true);
		lavatree6.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavatree6"));
		lavatree6.setTransform(new PointRotationY(pixelToWorldZ(1716)+ww*0.5f, 0f, pixelToWorldY(156)+w2*0.5f, 0f));
		lavatree6.attach(getWaveEffect());
		addObject(lavatree6);
		
		float wwr1 = pixelToWorldX(256);
		float whh = pixelToWorldX(128);
		
		// Root strips are 256 by 128 pixels, and the four copies below follow the same
		// build-from-source pattern as the trees.
		QuadMesh lavaRoot1 = new QuadMesh(wwr1, whh, 1, 1, null, false, true);
		lavaRoot1.getFlags().depthTestEnabled = false;
		lavaRoot1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavaroot1"));
		lavaRoot1.setTransform(new PointRotationY(pixelToWorldZ(79)+wwr1*0.5f, 0f, pixelToWorldY(356)+whh*0.5f, 0f));
		lavaRoot1.attach(getWaveEffect());
		lavaRoot1.getMaterial().setTextureByName("etcfa");
		addObject(lavaRoot1);
		
		Renderable lavaRoot2 = new Renderable(lavaRoot1, true);
		lavaRoot2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavaroot2"));
		lavaRoot2.setTransform(new PointRotationY(pixelToWorldZ(336)+wwr1*0.5f, 0f, pixelToWorldY(344)+whh*0.5f, 0f));
		lavaRoot2.attach(getWaveEffect());
		addObject(lavaRoot2);
		
		Renderable lavaRoot3 = new Renderable(lavaRoot1, true);
		lavaRoot3.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavaroot3"));
		lavaRoot3.setTransform(new PointRotationY(pixelToWorldZ(596)+wwr1*0.5f, 0f, pixelToWorldY(344)+whh*0.5f, 0f));
		lavaRoot3.attach(getWaveEffect());
		addObject(lavaRoot3);
		
		Renderable lavaRoot4 = new Renderable(lavaRoot1, true);
		lavaRoot4.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavaroot4"));
		lavaRoot4.setTransform(new PointRotationY(pixelToWorldZ(852)+wwr1*0.5f, 0f, pixelToWorldY(322)+whh*0.5f, 0f));
		lavaRoot4.attach(getWaveEffect());
		addObject(lavaRoot4);
		
		Renderable lavaRoot5 = new Renderable(lavaRoot1, true);
		lavaRoot5.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelavaroot5"));
		lavaRoot5.setTransform(new PointRotationY(pixelToWorldZ(1421)+wwr1*0.5f, 0f, pixelToWorldY(348)+whh*0.5f, 0f));
		lavaRoot5.attach(getWaveEffect());
		addObject(lavaRoot5);
		
		
		float wlav = pixelToWorldX(512);
		float hlav = pixelToWorldX(512);
		
		// Lava pools are 512 pixels square, with two copies built from lava1.
		QuadMesh lava1 = new QuadMesh(wlav, hlav, 1, 1, null, false, true);
		lava1.getFlags().depthTestEnabled = false;
		lava1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelava1"));
		lava1.setTransform(new PointRotationY(pixelToWorldZ(173)+wlav*0.5f, 0f, pixelToWorldY(491)+hlav*0.5f, 0f));
		lava1.attach(getWaveEffect());
		lava1.getMaterial().setTextureByName("etcfa");
		addObject(lava1);
		
		Renderable lava2 = new Renderable(lava1, true);
		lava2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelava2"));
		lava2.setTransform(new PointRotationY(pixelToWorldZ(711)+wlav*0.5f, 0f, pixelToWorldY(491)+hlav*0.5f, 0f));
		lava2.attach(getWaveEffect());
		addObject(lava2);
		
		Renderable lava3 = new Renderable(lava1, true);
		lava3.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalelava3"));
		lava3.setTransform(new PointRotationY(pixelToWorldZ(1247)+wlav*0.5f, 0f, pixelToWorldY(497)+hlav*0.5f, 0f));
		lava3.attach(getWaveEffect());
		addObject(lava3);
		
		// the front layer sits two units in front of the board, so it is scaled down
		dz = +2.0f + tier;
		// With the camera at height 10, dz is 12 and factor is about 0.833, so w_cell and h_cell
		// come out at about 83 percent of the cell size.
		factor = tier/dz; 
		float w_cell = cellWidth*factor;
		float h_cell = cellHeight*factor;
		
		// The side pieces are each a quarter of the front width and its full height.
		bWidth = 0.25f*w_cell;
		bHeight = h_cell;
		
		QuadMesh front_left = new QuadMesh(bWidth, bHeight, 1, 1, null, false, true);
		front_left.getFlags().depthTestEnabled = false;
		// An x of -1.75 bWidth is -0.4375 w_cell, which puts the quad's outer edge at -0.5 w_cell,
		// the border of the front layer; front_right mirrors this at +1.75 bWidth.
		front_left.setTransform(new PointRotationY(-bWidth*1.75f, +2f, 0f,  0f));
		front_left.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefrontleft"));
		front_left.getMaterial().setTextureByName("etcalpha");
			
		addSecondary(front_left);
		
		QuadMesh front_left1 = new QuadMesh(bWidth, bHeight*0.5f, 1, 1, null, false, true);
		front_left1.getFlags().depthTestEnabled = false;
		// Half as tall and moved a quarter of bHeight along the third axis, this overlay covers
		// the positive half of the left piece.
		front_left1.setTransform(new PointRotationY(-bWidth*1.75f, +2f, bHeight*0.25f,  0f));
		front_left1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefrontroot1"));
		front_left1.getMaterial().setTextureByName("etcfa");
		front_left1.attach(getWaveEffect());
		addSecondary(front_left1);
		
		QuadMesh front_right = new QuadMesh(bWidth, bHeight, 1, 1, null, false, true);
		front_right.getFlags().depthTestEnabled = false;
		front_right.setTransform(new PointRotationY(bWidth*1.75f, +2f, 0f,  0f));
		front_right.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefrontright"));
		front_right.getMaterial().setTextureByName("etcalpha");
			
		addSecondary(front_right);
		
		QuadMesh front_right1 = new QuadMesh(bWidth, bHeight*0.5f, 1, 1, null, false, true);
		front_right1.getFlags().depthTestEnabled = false;
		front_right1.setTransform(new PointRotationY(bWidth*1.75f, +2f, bHeight*0.25f,  0f));
		front_right1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefrontroot2"));
		front_right1.getMaterial().setTextureByName("etcfa");
		front_right1.attach(getWaveEffect());
		addSecondary(front_right1);
		
		bWidth = 0.5f*w_cell;
		bHeight = 0.25f*h_cell;
		
		QuadMesh front_top = new QuadMesh(bWidth, bHeight, 1, 1, null, false, true);
		front_top.getFlags().depthTestEnabled = false;
		// bHeight is 0.25 h_cell, so a centre at -0.375 h_cell leaves the outer edge at -0.5
		// h_cell, flush with the front layer's edge.
		front_top.setTransform(new PointRotationY(0f, +2f, -bHeight*1.5f,  0f));
		front_top.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefronttop"));
		front_top.getMaterial().setTextureByName("etcalpha");
			
		addSecondary(front_top);
		
		bWidth = 0.5f*w_cell;
		bHeight = 0.125f*h_cell;
		
		QuadMesh front_roots = new QuadMesh(bWidth, bHeight, 1, 1, null, false, true);
		front_roots.getFlags().depthTestEnabled = false;
		// With bHeight at 0.125 h_cell, the centre is 0.4375 h_cell and the outer edge lands at
		// exactly 0.5 h_cell, opposite front_top.
		front_roots.setTransform(new PointRotationY(0f, +2f, h_cell*0.5f-bHeight*0.5f,  0f));
		front_roots.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("adalefrontroots"));
		front_roots.getMaterial().setTextureByName("etcalpha");
			
		addSecondary(front_roots);
		
	}
	
	/**
	 * Creates the scene on first use; the constructor fills instance, so the new expression needs
	 * no assignment.
	 */
	public static JungleScene getInstance()
	{
		if (instance == null)
			new JungleScene();
		return instance;
	}
	
	private static JungleScene instance = null;
	
	/**
	 * Wraps BattleScreen.createEmitter with this scene's camera, and every wavy layer calls it
	 * once for itself instead of sharing a stored effect.
	 */
	private FadeEffect getWaveEffect()
	{
		return BattleScreen.createEmitter(camera);
	}
	
	
	
	private void initTileIndices()
	{
		// Thirty entries in strictly ascending order from 0 to 73; the array size is fixed here,
		// so adding an index means changing both the size and the assignments.
		slotIds = new int[30];
		
		slotIds[0] = 0;
		slotIds[1] = 2;
		slotIds[2] = 3;
		slotIds[3] = 4;
		slotIds[4] = 5;
		slotIds[5] = 7;
		
		slotIds[6] = 11;
		
		slotIds[7] = 14;
		
		slotIds[8] = 21;
		
		slotIds[9] = 23;
		slotIds[10] = 26;
		
		slotIds[11] = 29;
		
		slotIds[12] = 30;
		slotIds[13] = 31;
		slotIds[14] = 32;
		
		slotIds[15] = 35;
		slotIds[16] = 38;
		
		slotIds[17] = 40;
		
		slotIds[18] = 46;
		slotIds[19] = 47;
		slotIds[20] = 49;
		slotIds[21] = 50;
		slotIds[22] = 52;
		
		slotIds[23] = 54;
		slotIds[24] = 55;
		slotIds[25] = 56;
		
		slotIds[26] = 61;
		
		slotIds[27] = 64;
		
		slotIds[28] = 71;
		
		slotIds[29] = 73;
		
	}
	
	@Override
	protected void updateCursor() {
		// Recenters only when the size-change counter has moved since the last call, so repeated
		// frames do no work until the view changes.
		if (lastViewKey != ContextManager.getSizeChangeCount())
		{
			// Orientation 1 puts the centre at 0.45 of the cell height rather than 0.5; with a
			// cell height of 10 that is 4.5 instead of 5.
			if (cursor.getOrientation() == 1)
				cursor.setCenter(cellWidth*0.5f, cellHeight*0.45f);
			else			
				cursor.setCenter(cellWidth*0.5f, cellHeight*0.5f);
			lastViewKey = ContextManager.getSizeChangeCount();
		}
	}
	
	@Override
	protected void renderObjects(AndroidGL20 gl) {
		SceneNode se;
		
		for (int i=0;i<primaryObjects.size();i++)
		{
			se = primaryObjects.get(i);
			se.render(gl, sceneCamera, camera);
		}
		
		// Cells are drawn after the primary list, so they cover it, and before the secondary and
		// overlay lists, which cover them.
		drawCells(gl);
		
		// GL keeps this blend function after the call, so it applies to both lists drawn below and
		// stays set for later drawing.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		
		for (int i=0;i<secondaryObjects.size();i++)
		{
			se = secondaryObjects.get(i);
			se.render(gl, sceneCamera, camera);
		}
		
		// Overlays are drawn last, so they appear over the front layer.
		for (int i=0;i<overlayObjects.size();i++)
		{
			se = overlayObjects.get(i);
			se.render(gl, sceneCamera, camera);
		}
		
		
	}

	
}
