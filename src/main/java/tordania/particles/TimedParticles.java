/*
 * Smoke-like particles start on a disc of radius up to 0.2 around the origin and have velocities
 * that rise and drift outward. Phase advances with wall-clock time at 0.01 per millisecond and is
 * never wrapped. Alongside phase, size and colors, the shader receives scale as the smoke height.
 * With repeat set, the effect hides its own state after each drawn frame, and the early check
 * skips it until something makes it visible again.
 */
package tordania.particles;


import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.graphics.buffer.VertexBuffer;
import tordania.light.Light;
import tordania.shader.ShaderProgram;
import tordania.shader.SmokeParticle3dShader;

public class TimedParticles extends Particles {
	private SmokeParticle3dShader timedModel;
	private float scale=10;
	private boolean repeat=false;
	private long lastTime=GameUtil.getLastFrameTime();
	public TimedParticles(int particleCount ){
		super();

		this.startColor=new float[]{1,1,1};
		// The end color is 5% darker than the start color.
		this.endColor=new float[]{0.95f,0.95f,0.95f};
		this.tempColor=new float[3];

		state.setLayer(0);
		state.setFlags(particleCount);
		float[] inspeed=new float[3*particleCount];
		float[] pm=new float[3*particleCount];
		float[] pc=new float[2*particleCount];
		char[] index=new char[particleCount];
		float phase;
		float speed;
		float speed2;
		for(int a=0;a<particleCount;a++){
			// Random direction on the XZ plane with a random radius
			final int a3=a*3;
			phase=(float) (Math.random()*Math.PI*2);
			speed=(float) Math.random();
			speed2=(float) Math.random();

			// The radius is 0.2*speed; with angle 0 and speed 0.5 the start is (0, 0, 0.1).
			pm[a3]=0.2f*(float) Math.sin(phase)*speed;
			pm[a3+1]=0;
			pm[a3+2]=0.2f*(float) Math.cos(phase)*speed;

			// The horizontal speed follows the same angle and scales with speed, so particles that
			// start farther out drift outward faster; the vertical speed below is at most 0.2.
			inspeed[a3]=(float) Math.sin(phase)*speed2*0.01f*speed;
			inspeed[a3+1]=0.2f*(speed2);
			inspeed[a3+2]=(float) Math.cos(phase)*speed2*0.01f*speed;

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
		timedModel=(SmokeParticle3dShader) shader;
	}
	
	public void setRepeat(boolean r){repeat=r;}
	
	public void setScale(float s){this.scale=s;}
	
	@Override
	public void render(AndroidGL20 gl,Camera camera, Light light) {
		// Checked before the camera test, so a state hidden by repeat costs nothing.
		if(!this.state.isVisible())return;

		if(isVisible(camera)){
			if(renderListener!=null)renderListener.apply(texture);
			update();
			long time=System.currentTimeMillis();
			// For example, a 16 ms frame adds 0.16 to phase.
			phase+=(time-lastTime)*0.01f;
			lastTime=time;

			AppContext.getShaders().useShader(state.shaderId);
			mesh2.bind();
			timedModel.bindVertexData(gl, phase,size,startColor,endColor);
			// Uses scale as the smoke height, 10 by default.
			timedModel.setSmokeHeight(scale);
			mesh.draw(gl, state, texture, camera, light);
			// With repeat set, the particles show for a single frame per visibility.
			if(this.repeat)
				this.state.setVisible(false);
		}
	}
}
