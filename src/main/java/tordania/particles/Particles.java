/*
 * Base class for point-particle effects whose vertex positions sit in the inherited mesh and whose
 * per-particle velocities sit in a second vertex buffer, mesh2, that subclasses fill. Each visible
 * render applies the render listener, calls update to rebuild buffers after a GL context reset,
 * steps phase, selects the shader, binds mesh2, uploads phase*0.2, size and the two colors, then
 * draws. setModel has to run before the first render, because render dereferences model.
 */
package tordania.particles;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.effect.Renderable;
import tordania.graphics.buffer.VertexBuffer;
import tordania.light.Light;
import tordania.shader.ParticleShaderProgram;
import tordania.shader.ShaderProgram;

public class Particles extends Renderable {
	protected VertexBuffer mesh2;
	protected float phase;
	protected float startColor[];
	protected float endColor[];
	protected float tempColor[];
	private ParticleShaderProgram model;
	/**
	 * The render loop steps phase through 0..80, so the shader time phase*0.2 runs from 0 to 16.
	 */
	protected final int cycleLength=80;
	protected float size=300;
	protected int lastFrame=-1;
	
	public Particles(){
		super();
	}
	
	public void setSize(float size){this.size=size;}
	/**
	 * Throws ClassCastException unless the shader is a ParticleShaderProgram.
	 */
	public void setModel(ShaderProgram shader){model=(ParticleShaderProgram) shader;}
	
	
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		if(isVisible(camera)){
			if(renderListener!=null)renderListener.apply(texture);
			update();
			// The phase wraps only once it has gone past the cycle length
			if(phase++>=cycleLength)phase=0;

			AppContext.getShaders().useShader(state.shaderId);
			mesh2.bind();
			model.bindVertexData(gl, phase*0.2f,size,startColor,endColor);

			mesh.draw(gl, state, texture,camera,light);
		}
	}
	
	public void reset(){
		// Restarts at a quarter of the cycle: phase 20, shader time 4.
		phase=cycleLength/4f;
	}
	
	public float[] getStartColor(){return startColor;}

	@Override
	public void update() {
		// Buffers are recreated once per GL context
		if(lastFrame!=ContextManager.getResetCount()){
			super.update();
			if(mesh2!=null)mesh2.create();
			// Recording the count makes later frames skip the rebuild; the -1 start forces it on
			// the first update.
			lastFrame=ContextManager.getResetCount();
		}
	}

}
