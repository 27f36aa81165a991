/*
 * Reuses the buffers and material of a given scene node as water and animates them through a tick
 * counter passed to one of two water shaders. useBasicShader chooses between the unlit ripple
 * shader and the lighted program, which also gets the texture field's matrix and the camera.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.GridMesh;
import tordania.light.Light;
import tordania.shader.RippleShader2;
import tordania.shader.WaterProgram;
import tordania.shader2.ShaderType;

/**
 * An animated water sprite
 */
public class WaterSprite extends GridMesh {
	private long time = 1000;
	private long tickInterval = 30;
	private long lastTick;
	public float speed = 2.0f;
	
	public boolean useBasicShader = true;
	
	public WaterSprite(final SceneNode spr) {
		// The 1x1 grid built here is replaced at once by the node's mesh and material.
		super(1.0f, 1.0f, 1, 1, false);
		this.mesh = spr.getFlags();
		this.state = spr.getMaterial();
		mesh.hasNormals = false;
		
		state.shaderId = AppContext.getShaders().ensureShader(ShaderType.WaterShader);
		lastTick = GameUtil.getLastFrameTime();
	}
	
	/**
	 * Animate using the speed and time set for shader
	 */
	@Override
	public void render(final AndroidGL20 g, final Camera cam, final Light light) {
		// rebuild the mesh after the GL context was recreated
		if(mesh.getLastContextId() != ContextManager.getResetCount()) {
			// The buffers are uploaded again whenever the context reset count differs from the one
			// the mesh last recorded.
			mesh.uploadBuffers(state);
		}
		
		long current = GameUtil.getLastFrameTime();
		// Adds at most one tick per render however long the gap, so 100 units after the last tick
		// still adds just 1. The shaders get time * 0.05, so the starting 1000 becomes 50.
		if(GameUtil.isTimingEnabled() && current - lastTick > tickInterval) {
			time++;
			lastTick = current;
		}
		
		if(useBasicShader) {
			if(AppContext.getShaders().getActiveShader() != ShaderType.WaterShader.getId())
				AppContext.getShaders().useShaderByType(ShaderType.WaterShader);
			((RippleShader2)AppContext.getShaders().getShaderByType(ShaderType.WaterShader)).setTimeAndSpeed(time * 0.05f, speed);
			mesh.draw(g, state, texture, cam, null);
		}
		else {
			if(AppContext.getShaders().getActiveShader() != ShaderType.WaterShaderLighted.getId())
				AppContext.getShaders().useShaderByType(ShaderType.WaterShaderLighted);
			
			((WaterProgram)AppContext.getShaders().getShaderByType(ShaderType.WaterShaderLighted)).setUniforms(time * 0.05f, speed, texture.getMatrix(), cam);
			mesh.draw(g, state, texture, cam, null);
		}
	}
}
