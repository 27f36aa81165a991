/*
 * Draws each sprite position (x, z taken from a Vec2) as four nested quads whose phases are stored
 * in a parallel list of float[4] in offsets. Each frame, all phases advance by elapsed
 * milliseconds times speed, wrap into [0,1) and set both the quad scale and the intensity of the
 * sprite light. lastTime only advances while the list is non-empty.
 */
package tordania.particles;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Vec2;

import java.util.ArrayList;
import java.util.List;

public class SpriteOrbit extends QuadMesh{
	private DirectionalLight sprite;
	private float speed;
	private List sprites=new ArrayList();
	private List offsets=new ArrayList();
	private long lastTime;
	
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		if(!sprites.isEmpty()){
			GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
			float timeAmount=(GameUtil.getLastFrameTime()-lastTime);
			// Clamps the gap to 60 ms, so even after a long pause each frame moves a phase by at
			// most 60*speed.
			if(timeAmount>60)timeAmount=60;
			float advance=timeAmount*speed;
			for(int a=0;a<sprites.size();a++){
				texture.setPosition(((Vec2)sprites.get(a)).x,0,((Vec2)sprites.get(a)).y);

				for(int b=0;b<4;b++){
					float phase=((float[])offsets.get(a))[b];
					phase=phase+advance;
					((float[])offsets.get(a))[b]=(phase)%1.0f;
					// Fades in over the second half of the cycle
					sprite.intensity=((Math.max(((float[])offsets.get(a))[b],0.5f)-0.5f)*2);
					// Each copy grows from zero to full size as its phase nears 1, then snaps
					// back.
					texture.setScale(((float[])offsets.get(a))[b]);
					mesh.draw(gl,state, texture, camera, sprite);
				}
			}
			lastTime=GameUtil.getLastFrameTime();
		}

	}

	protected SpriteOrbit() {
		super(0,0,0,0,false);
	}



}
