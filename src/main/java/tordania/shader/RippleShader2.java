/*
 * Textured shader that ripples the image by offsetting texture coordinates with a cosine wave
 * spreading from the origin of the mesh's x/z plane. The vertex shader computes the offset per
 * vertex, and the fragment shader adds the interpolated offset before sampling. Time and speed are
 * uniforms set through setTimeAndSpeed, separately from render, which uploads only the MVP matrix.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class RippleShader2 extends ShaderProgram{
	private int timeLocation;
	private int rippleSpeedLocation;

	public RippleShader2(){
		shaderName = getClass().getSimpleName();

		defineSources();

		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {

		attributeNames = new String[] { "a_Position", "a_TextureCoord"};

		// timedist ramps the wave in with distance from the origin. At dist 0.5 and time 1.5 it is
		// 1.5 / 3.0 = 0.5, so the ripple there has half amplitude, and it reaches full amplitude
		// once time is six times the distance.
		vertexSource = 
				"uniform mat4 u_MVPMatrix;\n"+
				"attribute vec4 a_Position;\n"+
				"attribute vec2 a_TextureCoord;\n"+
				"uniform float u_Time;\n"+
				"uniform float u_RippleSpeed;\n"+
				"varying vec2 v_Displace;\n"+
				"varying vec2 v_TextureCoord;\n"+
				"vec2 processTouch(vec2 touch, float time)\n"+
				"{\n"+
				"\tvec2 pos = vec2(- a_Position.z - .5, (a_Position.x + .5) - 1.0);"+
				"\tvec2 diff = normalize(pos);\n"+
				"\tfloat dist = distance(touch, pos);\n"+
				"\tfloat timedist = min(1.0, time / (dist * 6.0));\n"+
				"\tvec2 displ = diff * cos(dist*50.0-time*u_RippleSpeed) * 0.02 * timedist;\n"+
				"\treturn displ;\n"+
				"}\n"+
				"void main()\n"+
				"{\n"+
				"\tgl_Position = u_MVPMatrix * a_Position;\n"+
				"\tv_Displace = processTouch(vec2(0.0, 0.0), u_Time);\n"+
				"\tv_TextureCoord = a_TextureCoord;\n"+
				"}\n";
		fragmentSource = "precision highp float;" + 
				"varying vec2 v_TextureCoord;" + 
				"varying vec2 v_Displace;\n" + 
				"uniform sampler2D u_Texture;" +
				"void main() {\n" + 
				"\tvec2 texCoord = v_TextureCoord;\n" + 
				"texCoord += v_Displace;\n" + 
				"\tgl_FragColor = texture2D(u_Texture, texCoord);\n" + 
				"}";
	}

	/**
	 * glUniform1f writes to whichever program is current, so call this while this shader's program
	 * is in use; the values then stay in the program across draws.
	 */
	public void setTimeAndSpeed(float time, float speed)
	{
		GLES20.glUniform1f(timeLocation, time);
		GLES20.glUniform1f(rippleSpeedLocation, speed);
	}

	@Override
	public void render(Transform transform, Camera cam, Light light) {
		applyTransform(transform, cam);
	}

	/**
	 * Attributes/uniforms
	 */
	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle =  GLES20.glGetAttribLocation(program, "a_Position");
		// The name must match the vertex source, which uses a_TextureCoord rather than the
		// a_TexCoordinate used by the other shaders.
		handles.texCoordHandle =  GLES20.glGetAttribLocation(program, "a_TextureCoord");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");

		timeLocation = GLES20.glGetUniformLocation(program, "u_Time");
		rippleSpeedLocation = GLES20.glGetUniformLocation(program, "u_RippleSpeed");

	}
}
