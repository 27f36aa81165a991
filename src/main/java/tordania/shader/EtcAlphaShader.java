/*
 * Draws a textured mesh whose colour and transparency come from two separate textures, so an ETC1
 * colour image can still be blended. bindLocations points the two samplers at units 0 and 1, so
 * the caller binds the colour texture to GL_TEXTURE0 and the alpha texture to GL_TEXTURE1 before
 * drawing. render then sets the matrix and standard alpha blending.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader for ETC1 textures, which carry no alpha: the colour comes from the base texture on unit 0
 * and the alpha from the red channel of the alpha texture on unit 1.
 */
public class EtcAlphaShader extends ShaderProgram {

	public EtcAlphaShader() {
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
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"void main()\n" +
				"{\n" +
				"	v_TexCoordinate = a_TexCoordinate;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// The base texel's own alpha is always overwritten. An alpha texel with red 0.5 gives
		// alpha 0.5, which the blend function then mixes half and half with what is already drawn.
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
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		// glUniform1i writes to the program in use, so this must run while the program is bound.
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_AlphaTexture");
		GLES20.glUniform1i(handles.secondTextureHandle, 1);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
	}
}
