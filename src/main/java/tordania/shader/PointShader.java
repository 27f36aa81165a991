/*
 * Draws every vertex of a mesh as one GL point. The vertex stage transforms the position by the
 * MVP matrix and passes the vertex colour straight through, and render sets the point size in
 * pixels from the light. bindLocations must run after the program links, because render writes to
 * the uniform location it saves.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Draws each vertex as a point in its vertex colour; the point size comes from the light's
 * intensity, the way the other shaders take their extra value from it.
 */
public class PointShader extends ShaderProgram {

	/**
	 * Location of u_PointSize, saved by bindLocations and 0 until then.
	 */
	private int pointSizeLocation;

	public PointShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = true;
		textured = false;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_Color" };

		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"uniform float u_PointSize;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec4 a_Color;\n" +
				"varying vec4 v_Color;\n" +
				"void main()\n" +
				"{\n" +
				"	v_Color = a_Color;\n" +
				"	gl_PointSize = u_PointSize;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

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
		// With no light the size falls back to 1.0, a one-pixel point; a light of intensity 3.5
		// gives points 3.5 pixels across.
		GLES20.glUniform1f(pointSizeLocation, light != null ? light.getIntensity() : 1.0f);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.colorHandle = GLES20.glGetAttribLocation(program, "a_Color");
		pointSizeLocation = GLES20.glGetUniformLocation(program, "u_PointSize");
	}
}
