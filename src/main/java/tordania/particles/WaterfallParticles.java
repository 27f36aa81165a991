/*
 * Waterfall spray built from a fog quad plus point particles. The constructor sets up the
 * "waterfallfog" quad without depth testing, then lays the particles along x across a width of
 * about 2.5 with a small z jitter, giving them mostly +z velocities in mesh2. Each visible render
 * draws the fog first and then the particles under one premultiplied-alpha blend, which it resets
 * at the end. Phase grows by one per frame with no wrap.
 */
package tordania.particles;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.graphics.buffer.VertexBuffer;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.shader.PointSpriteProgram;
import tordania.shader.ShaderProgram;

public class WaterfallParticles extends Particles {
	private PointSpriteProgram model2;
	private float scale=1;
	private QuadMesh fog= new QuadMesh(2.8f,0.75f,1,1,null,false,true);
	public WaterfallParticles(int particleCount){
		super();
		// With depth testing off, the fog quad is drawn whatever the depth buffer holds.
		fog.getFlags().depthTestEnabled=false;
		fog.getFlags().refresh();
		fog.getMaterial().setTextureName("waterfallfog");
		state.setLayer(0);
		state.setFlags(particleCount);
		float[] inspeed=new float[3*particleCount];
		float[] pm=new float[3*particleCount];
		float[] pc=new float[2*particleCount];
		char[] index=new char[particleCount];

		float speed2;
		float phase2;
		for(int a=0;a<particleCount;a++){
			final int a3=a*3;

			speed2=(float) Math.random();


			// The jitter phase2 lies in [-0.125, 0.125) and is used as the z offset, as part of
			// the x offset and as the x speed.
			phase2=0.25f*(((float)Math.random())-0.5f);

			// The first third is spread evenly along the width, the rest at random
			if(a<particleCount/3)
				pm[a3]=(2.5f/(particleCount/3))*a-(0.5f*2.5f)+(0.3f)*phase2;
			else
				pm[a3]=(((float)Math.random())-0.5f)*2.5f+(0.3f)*phase2;

			pm[a3+1]=0;
			pm[a3+2]=phase2;



			inspeed[a3]=(+0.3f)*phase2;
			inspeed[a3+1]=(0);
			// Each particle moves along z at up to 0.1 per unit of shader time.
			inspeed[a3+2]=0.1f*speed2;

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
		model2=(PointSpriteProgram) shader;
	}
	
	public void setScale(float s){this.scale=s;}
	
	@Override
	public void render(AndroidGL20 gl,Camera camera, Light light) {
		if(isVisible(camera)){
			GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// The fog goes first so the particles are blended over it, with the same texture
			// argument the particle mesh uses.
			fog.getFlags().draw(gl, fog.getMaterial(), texture, camera, light);
			if(renderListener!=null)renderListener.apply(texture);
			update();
			phase++;

			AppContext.getShaders().useShader(state.shaderId);
			mesh2.bind();
			// A scale of 2 halves the point size.
			model2.uploadPointParams(gl, 0.2f*phase,size/scale);

			mesh.draw(gl, state, texture,camera,light);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
}
