/*
 * Draws a textured mesh whose texel colour is multiplied by a colour interpolated from its
 * vertices. The a_Color attribute passes through the vertex shader unchanged. bindLocations caches
 * its handle with the others and points the sampler at unit 0, and render sets the matrix and
 * alpha blending.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Textured shader whose texel is tinted by the vertex colour, with no lighting.
 */
public class PerPixelTexturedColoredShader extends ShaderProgram {

	public PerPixelTexturedColoredShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		// lit is set as in PerVertexColoredShaderNoLight, the other shader here with an a_Color
		// attribute.
		lit = true;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_TexCoordinate", "a_Color" };

		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"attribute vec4 a_Color;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec4 v_Color;\n" +
				"void main()\n" +
				"{\n" +
				"	v_TexCoordinate = a_TexCoordinate;\n" +
				"	v_Color = a_Color;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// The product is per channel, so a texel (1, 0.5, 0.5, 1) times a vertex colour (0.5, 1,
		// 1, 0.5) gives (0.5, 0.5, 0.5, 0.5). The vertex alpha therefore fades the texture as
		// well.
		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_Texture;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec4 v_Color;\n" +
				"void main()\n" +
				"{\n" +
				"	gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * v_Color;\n" +
				"}\n";
	}

	@Override
	public void render(Transform transform, Camera cam, Light light) {
		applyTransform(transform, cam);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		handles.colorHandle = GLES20.glGetAttribLocation(program, "a_Color");
	}
}
