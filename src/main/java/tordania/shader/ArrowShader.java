/*
 * Draws army arrows whose middle section scrolls its texture while the two ends stay fixed. The
 * vertex shader passes each vertex's model-space z to the fragment shader, which shifts v only
 * where |z| is below u_Length. bindLocations caches the uniform locations, setLengthAndOffset
 * writes both uniforms, and render sets the matrix and blending for each draw.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader of the world map army arrows: the body, which lies within the given half length of the
 * arrow's centre along z, scrolls its texture along v by the offset; the end caps stay still.
 */
public class ArrowShader extends ShaderProgram {

	private int lengthLocation;
	private int offsetLocation;

	public ArrowShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		// v_Z takes a_Position.z before the matrix is applied, so u_Length is measured in the
		// arrow mesh's own units, not on screen.
		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying float v_Z;\n" +
				"void main()\n" +
				"{\n" +
				"	v_TexCoordinate = a_TexCoordinate;\n" +
				"	v_Z = a_Position.z;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// The test runs per fragment on the interpolated z. With u_Length 2, a fragment at z 1.5
		// gets v plus the offset and one at z 2.5 keeps its v. A triangle crossing z = 2 is split
		// where its interpolated z passes 2.
		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_Texture;\n" +
				"uniform float u_Length;\n" +
				"uniform float u_Offset;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying float v_Z;\n" +
				"void main()\n" +
				"{\n" +
				"	vec2 uv = v_TexCoordinate;\n" +
				"	if (abs(v_Z) < u_Length) uv.y += u_Offset;\n" +
				"	gl_FragColor = texture2D(u_Texture, uv);\n" +
				"}\n";
	}

	/**
	 * The uniforms go to the program in use, so this program must be bound first.
	 */
	public void setLengthAndOffset(float length, float offset) {
		// GL keeps these values in the program until they are changed, so each arrow with its own
		// length or offset must set them again before it is drawn.
		GLES20.glUniform1f(lengthLocation, length);
		GLES20.glUniform1f(offsetLocation, offset);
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
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		lengthLocation = GLES20.glGetUniformLocation(program, "u_Length");
		offsetLocation = GLES20.glGetUniformLocation(program, "u_Offset");
	}
}
