/*
 * Animates colour by palette cycling. The base texture's red channel picks a column in a palette
 * texture, and a uniform picks the row. render advances that row once every 1000 units of GameUtil
 * frame time, across six rows. The frame counter and the next switch time belong to each instance,
 * so every shader object runs its own cycle.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.transform.Transform;

public class PaletteAnimShader extends ShaderProgram
{
	private int paletteIndexLocation;
	/**
	 * Current palette row, kept in the range 0..5 by the wrap in render.
	 */
	private int frame = 0;
	/**
	 * GameUtil time at which render next advances the frame. Because it starts at the
	 * construction-time value, the first render whose time has reached it moves to row 1.
	 */
	private long nextFrameTime;

	public PaletteAnimShader()
	{
		nextFrameTime = GameUtil.getLastFrameTime();
		shaderName = this.getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources()
	{
		// ############################ VERTEX ############################

		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		vertexSource =
		"uniform mat4 u_MVPMatrix;   \t\t\n" +
		"attribute vec4 a_Position;  \t\t\n" +
		"attribute vec2 a_TexCoordinate; \t\n" +
		"varying vec2 v_TexCoordinate;\t\n" +
		"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
		"    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n" +
		"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

		// ############################ FRAGMENT ##########################

		fragmentSource =
		"precision mediump float;\n" +
		"uniform sampler2D u_Palette;\n" +
		"uniform sampler2D u_Texture;\n" +
		"varying vec2 v_TexCoordinate;\n" +
		"uniform float paletteIndex;\n" +
		"void main()\n" +
		"{\n" +
		"\t\tvec4 color = texture2D(u_Texture, v_TexCoordinate);\n" +
		"\t\tvec2 index = vec2(color.r, paletteIndex);\n" +
		"\t\tvec4 indexedColor = texture2D(u_Palette, index);\n" +
		"\t\tgl_FragColor = vec4(indexedColor.rgb, color.a);\n" +
		"}\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light)
	{
		applyTransform(transform, camera);


		// The next switch is scheduled 1000 after the frame that triggered it, not after the
		// previous deadline, so a late frame pushes back the rest of the cycle.
		if (GameUtil.getLastFrameTime() >= nextFrameTime)
		{
			frame++;
			nextFrameTime = GameUtil.getLastFrameTime() + 1000;
			if (frame >= 6)
			{
				frame = 0;
			}
		}
		// Adding 0.5 samples the middle of a row. Frame 2 gives 2.5 / 6 ≈ 0.417, inside that row's
		// band from 0.333 to 0.5, so filtering does not blend in a neighbouring row.
		GLES20.glUniform1f(paletteIndexLocation, (frame + 0.5f) / 6.0f);
	}

	@Override
	public void bindLocations()
	{
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		// glUniform1i acts on the program currently in use, so these sampler assignments (base
		// texture on unit 0, palette on unit 1) need the program bound when bindLocations runs.
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Palette");
		GLES20.glUniform1i(handles.textureHandle, 1);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		paletteIndexLocation = GLES20.glGetUniformLocation(program, "paletteIndex");
	}
}
