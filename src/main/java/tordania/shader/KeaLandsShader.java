/*
 * Draws the waterfall stream as a two-texture mesh whose texture coordinates slide along v over
 * time. Each render call advances flowOffset by the frame's delta time and uploads it, and the
 * vertex shader subtracts it from v, so the image moves as the offset grows. The colour and alpha
 * textures read the same shifted coordinates, so they move together.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Flowing water for the waterfall stream: the ETC1 colour texture (unit 0) and its alpha texture
 * (unit 1) scroll along v with time.
 */
public class KeaLandsShader extends ShaderProgram {

	/**
	 * Grows with frame time and is folded back into [0,1), so the texture repeats seamlessly.
	 */
	private float flowOffset = 0.0f;
	private int offsetLocation;

	public KeaLandsShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"uniform float u_Offset;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"void main()\n" +
				"{\n" +
				"	v_TexCoordinate = vec2(a_TexCoordinate.x, a_TexCoordinate.y - u_Offset);\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_Texture;\n" +
				"uniform sampler2D u_AlphaTexture;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"void main()\n" +
				"{\n" +
				"	gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
				"	gl_FragColor.a = texture2D(u_AlphaTexture, v_TexCoordinate).r;\n" +
				"}\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light) {
		applyTransform(transform, camera);
		// The step is 0.0005 per unit of getDeltaTime, so one full cycle takes 2000 units. The
		// offset lives in this instance, so every render call advances it, including several draws
		// in one frame.
		flowOffset += 0.0005f * GameUtil.getDeltaTime();
		// Only the fractional part is kept: 0.9998 plus a step of 0.008 gives 1.0078, which folds
		// to 0.0078. This keeps v small at mediump precision.
		if (flowOffset >= 1.0f) flowOffset = flowOffset % 1.0f;
		// The uniform goes to the program in use, so this program must already be bound when
		// render runs.
		GLES20.glUniform1f(offsetLocation, flowOffset);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_AlphaTexture");
		GLES20.glUniform1i(handles.secondTextureHandle, 1);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		offsetLocation = GLES20.glGetUniformLocation(program, "u_Offset");
	}
}
