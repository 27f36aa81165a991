/*
 * Builds one fog mesh from five pieces, each covering its own part of a two-layer fog texture,
 * merges them and sets the merged material by name to fog2d. render draws the fog with straight
 * alpha blending and afterwards sets GL_ONE, GL_ONE_MINUS_SRC_ALPHA. setFogEnabled writes an enemy
 * position into the fog2d program, which is looked up by name, so every user of that program sees
 * the change.
 */
package tordania.hud;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.ModelGroup;
import tordania.g.mesh.GridMesh;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.shader.FogProgram;
import tordania.texture.BitmapTexture;
import tordania.texture.MultibitmapTexture;
import tordania.transform.PointRotationY;

/**
 * Simulate an animated fog around the model using a shader
 */
public class FogEffect {
	private ModelGroup fogSprite;
	
	public FogEffect() {
		MultibitmapTexture mtex = new MultibitmapTexture(new BitmapTexture("mapfog"));
		mtex.addTexture(new BitmapTexture("mapfog2"));
		mtex.setBatching(true);
		final int fogTexId = AppContext.getTextures().addMaterial(mtex);
		ModelGroup group = new ModelGroup(fogTexId);
		
		// With scale 15 the pieces tile a 15 by 15 square: back covers z -7.5 to -1.5, the middle
		// row (left 3 wide, top 6, right 6) covers z -1.5 to 4.5, and front covers z 4.5 to 7.5.
		// Each piece's UV share matches its size, e.g. left's 0 to 0.2 is 3/15. The 1.00155 factor
		// makes neighbouring pieces overlap slightly.
		final float scale = 15.0f;
		float fogSize = scale * 1.00155f;
		float y = 1.0f;
		float z = 1.0f;
		QuadMesh back = new QuadMesh(fogSize, 0.4f * scale * 1.00155f, y, z, null, false, true);
		back.setUvRect(0f, 1.0f, 1.0f, 0.6f);
		back.setTransform(new PointRotationY(0.0f, 0.0f, -scale*0.3f, 0.0f));
		back.getMaterial().setTextureHandle(fogTexId);
		group.addModel(back);
		
		QuadMesh left = new QuadMesh(0.2f * scale * 1.00155f, 0.4f * scale * 1.00155f, y, z, null, false, true);
		left.setUvRect(0f, 0.6f, 0.2f, 0.2f);
		left.setTransform(new PointRotationY(-scale*0.4f, 0f, scale*0.10f, 0f));
		left.getMaterial().setTextureHandle(fogTexId);
		group.addModel(left);
		
		GridMesh top = new GridMesh(0.4f * scale * 1.00155f, 0.4f * scale * 1.00155f, 15, 15, 1, 1, null, true, false, true);
		top.setUvRange(0.2f, 0.6f, 0.6f, 0.2f);
		top.setTransform(new PointRotationY(-scale*0.1f, 0.0f, scale*0.10f, 0.0f));
		top.getMaterial().setTextureHandle(fogTexId);
		group.addModel(top);
		
		QuadMesh right = new QuadMesh(0.4f * scale * 1.00155f, 0.4f * scale * 1.00155f, y, z, null, false, true);
		right.setUvRect(0.6f, 0.6f, 1.0f, 0.2f);
		right.setTransform(new PointRotationY(scale*0.3f, 0.0f, scale*0.10f, 0.0f));
		right.getMaterial().setTextureHandle(fogTexId);
		group.addModel(right);
		
		QuadMesh front = new QuadMesh(fogSize, 0.2f * scale * 1.00155f, y, z, null, false, true);
		front.setUvRect(0f, 0.2f, 1.0f, 0f);
		front.setTransform(new PointRotationY(0.0f, 0.0f, scale*0.4f, 0.0f));
		front.getMaterial().setTextureHandle(fogTexId);
		group.addModel(front);
		
		group.flushBuffers();
		
		// After the merge, the group material is set by name to fog2d, the entries are cleared,
		// and the merged buffers are uploaded with that material.
		group.getMaterial().setTextureByName("fog2d");
		group.clearEntries();
		group.getFlags().uploadBuffers(group.getMaterial());
		fogSprite = group;
	}
	
	public void render(final AndroidGL20 g, final Camera cam, final Light light) {
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		fogSprite.render(g, cam, light);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public void setFogEnabled(final boolean isTileMap) {
		// True sets (-2, 1) and false sets (0, 0).
		FogProgram prog = (FogProgram)AppContext.getShaders().getShaderByName("fog2d");
		if(isTileMap)
			prog.setEnemyPosition(-2, 1);
		else
			prog.setEnemyPosition(0, 0);
	}
}
