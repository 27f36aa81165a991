/*
 * Draws a textured pick mark whose overall opacity is driven from outside through the light passed
 * to render. bindLocations caches u_Alpha and points the sampler at unit 0. Each render call reads
 * the light's intensity and uploads it, so a fade only needs the intensity changed between frames.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader of the landscape pick marks: the texture's colour with its alpha scaled by the light's
 * intensity, which the pickers fade from frame to frame.
 */
public class LandsPickShader extends ShaderProgram {

	private int alphaLocation;

	public LandsPickShader() {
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

		// The texel's alpha is multiplied, not replaced. A texel alpha of 0.8 with intensity 0.5
		// gives 0.4, and intensity 0 makes the mark fully transparent.
		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_Texture;\n" +
				"uniform float u_Alpha;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"void main()\n" +
				"{\n" +
				"	gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
				"	gl_FragColor.a *= u_Alpha;\n" +
				"}\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light) {
		applyTransform(transform, camera);
		// The light must be a DirectionalLight; its intensity is the alpha factor.
		GLES20.glUniform1f(alphaLocation, ((DirectionalLight) light).intensity);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		alphaLocation = GLES20.glGetUniformLocation(program, "u_Alpha");
	}
}
