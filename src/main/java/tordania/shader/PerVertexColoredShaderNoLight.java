/*
 * Draws untextured geometry coloured only by its vertices. The colour is interpolated across each
 * triangle, so a triangle with one red and two blue corners shades smoothly between them. No
 * sampler exists, so bindLocations caches only the matrix, position and colour handles.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Untextured shader: each vertex carries its colour, with no lighting. The lit flag is what makes
 * MeshRenderer bind the colour buffer.
 */
public class PerVertexColoredShaderNoLight extends ShaderProgram {

	public PerVertexColoredShaderNoLight() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = true;
		// textured stays false because neither source has texture coordinates or a sampler.
		textured = false;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_Color" };

		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec4 a_Color;\n" +
				"varying vec4 v_Color;\n" +
				"void main()\n" +
				"{\n" +
				"	v_Color = a_Color;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// Vertex alpha passes straight to the output, where the blend function set in render uses
		// it.
		fragmentSource = "precision mediump float;\n" +
				"varying vec4 v_Color;\n" +
				"void main()\n" +
				"{\n" +
				"	gl_FragColor = v_Color;\n" +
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
		handles.colorHandle = GLES20.glGetAttribLocation(program, "a_Color");
	}
}
