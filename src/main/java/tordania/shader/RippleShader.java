/*
 * Scrolls a textured strip sideways. render moves a shared x offset toward negative values in
 * proportion to elapsed wall-clock time. The vertex stage adds that offset to x positions, and
 * adds it scaled by 0.1 to the texture x. Alpha comes from a second texture's red channel, faded
 * by distance from the mesh's x origin. Once the offset passes -12 it restarts at a random point
 * between 17 and 27, and getOffset exposes the current value.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class RippleShader extends ShaderProgram
{
	/**
	 * Stays -1 until bindLocations runs, so a glUniform1f on it before then is ignored.
	 */
	private int positionLocation = -1;
	
	private float offset = 17.0f;
	/**
	 * Change per millisecond, which is 7.5 units per second, so a full pass from 17 to -12 takes
	 * about 3.9 seconds.
	 */
	private float offsetStep = -0.0075f;
	/**
	 * Wall-clock time of the previous render; the first render measures from construction.
	 */
	private long lastTime;

	public RippleShader()
	{
		shaderName = this.getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
		lastTime = System.currentTimeMillis();
	}

	@Override
	protected void defineSources()
	{
		// ############################ VERTEX ############################

		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		// v_Distance uses the untransformed x, before the offset is added. x = 0 gives 1, x = ±1
		// gives 0.5, |x| = 2 gives 0, and the value goes negative beyond that.
		vertexSource =
		"uniform mat4 u_MVPMatrix;   \t\t\n" +
		"uniform mat4 u_MVMatrix;    \t\t\n" +
		"uniform float u_Position;        \n" +
		"attribute vec4 a_Position;  \t\t\n" +
		"attribute vec2 a_TexCoordinate; \t\n" +
		"varying vec3 v_Position;    \t\t\n" +
		"varying vec2 v_TexCoordinate;\t\n" +
		"varying float v_Distance;    \t\n" +
		"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"    vec4 position = a_Position;\n" +
		"    v_Distance = 1.0 - length(position.x) * 0.5; \n" +
		"    position.x = position.x + u_Position;              \n" +
		"    v_Position = vec3(u_MVMatrix * position);\t\t\t\t\t\n" +
		"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
		"    v_TexCoordinate.x = v_TexCoordinate.x + u_Position * 0.1;\t\t\t\n" +
		"    gl_Position = u_MVPMatrix * position;\t\t\t\t\t\t\n" +
		"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

		// ############################ FRAGMENT ##########################

		fragmentSource =
		"precision mediump float;  \t\n" +
		"uniform sampler2D u_Texture;\t\n" +
		"uniform sampler2D u_Alpha;\t\n" +
		"uniform float u_Position;    \n" +
		"varying vec3 v_Position;   \t\n" +
		"varying vec2 v_TexCoordinate;\n" +
		"varying float v_Distance;    \t\n" +
		"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate);\t\t\t\t\n" +
		"\t\tgl_FragColor.a = texture2D(u_Alpha, v_TexCoordinate).r * v_Distance;\t\t\t\t\t\n" +
		"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light)
	{
		applyMatricesWithNormal(transform, camera);

		long now = System.currentTimeMillis();
		// With 16 ms between renders, the offset drops by 0.12.
		offset += offsetStep * (now - lastTime);
		// The restart point is drawn anew from [17, 27) each time, so successive passes start at
		// different distances.
		if (offset <= -12.0f)
		{
			offset =17.0f + (float) Math.random() * 10;
		}

		GLES20.glUniform1f(positionLocation, offset);

		// The blend function is global GL state, so this standard alpha blending stays set for
		// later draws until something changes it.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Stored after use, so the next render advances by exactly the time since this one.
		lastTime = now;
	}

	@Override
	public void bindLocations()
	{
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.modelViewHandle = GLES20.glGetUniformLocation(program, "u_MVMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		// Sampler units are assigned on the program in use: base texture on unit 0, alpha mask on
		// unit 1.
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.alphaTextureHandle = GLES20.glGetUniformLocation(program, "u_Alpha");
		GLES20.glUniform1i(handles.alphaTextureHandle, 1);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		positionLocation = GLES20.glGetUniformLocation(program, "u_Position");
	}

	public float getOffset()
	{
		return offset;
	}
}
