/*
 * Builds a spray of particles that all start at the origin, with their per-particle velocity in
 * mesh2. Half of them move along +x and half along -x, each with a small +z speed. Each visible
 * render advances phase by one with no wrap, uploads 0.2*phase and size/scale, and draws with a
 * premultiplied-alpha blend, which it resets afterwards.
 */
package tordania.particles;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.graphics.buffer.VertexBuffer;
import tordania.light.Light;
import tordania.shader.ShaderProgram;
import tordania.shader.SpreadModel;

public class SpreadParticles extends Particles {
	private SpreadModel model;
	private float scale=1;
	public SpreadParticles(int particleCount,boolean reverse){
		super();

		state.setLayer(0);
		state.setFlags(particleCount);
		float[] inspeed=new float[3*particleCount];
		float[] pm=new float[3*particleCount];
		float[] pc=new float[2*particleCount];
		// Indices are 16-bit chars, so each one holds 0..65535.
		char[] index=new char[particleCount];

		float speed;
		float speed2;
		for(int a=0;a<particleCount;a++){
			final int a3=a*3;

			speed=(float) Math.random();
			// With reverse, every particle gets the full 0.4 x-speed instead of a random share of
			// it.
			if(reverse)speed=1;
			speed2=(float) Math.random();

			pm[a3]=0;
			pm[a3+1]=0;
			pm[a3+2]=0;
			// First half spreads to one side, the second half to the other
			if(a<particleCount/2)inspeed[a3]=speed*0.4f;
			else inspeed[a3]=speed*-0.4f;
			inspeed[a3+1]=0;
			// The z-speed falls in [0.05, 0.15).
			inspeed[a3+2]=0.05f+speed2*0.1f;

			pc[((a)*2)]=0;
			pc[((a)*2)+1]=0;
			index[a]=(char) (a);
		}
		mesh2= new VertexBuffer(inspeed);
		mesh2.allocate();
		mesh2.putData();
		mesh2.setPosition(0);
		mesh.setData(pm, pc, null, null,index);
		mesh.allocateBuffers(state);
		mesh.fillBuffers(true);
	}
	
	@Override
	public void setModel(ShaderProgram shader){
		model=(SpreadModel) shader;
	}
	
	public void setScale(float s){this.scale=s;}
	
	@Override
	public void render(AndroidGL20 gl,Camera camera, Light light) {
		if(isVisible(camera)){
			if(renderListener!=null)renderListener.apply(texture);
			update();
			// Unlike the base class, phase is never wrapped here, so the shader time keeps
			// growing.
			phase++;

			AppContext.getShaders().useShader(state.shaderId);

			mesh2.bind();
			// A scale of 2 halves the point size that goes to the shader.
			model.uploadPointParams(gl, 0.2f*phase,size/scale);

			GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
			mesh.draw(gl, state, texture,camera,light);
			// Puts back the usual alpha blend so later draws are not additive.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
}
