/*
 * Draws a textured mesh lit by a per-vertex diffuse term plus ambient. render uploads the matrices
 * through applyMatricesWithNormal, then the light position and ambient colour. The vertex shader
 * moves position and normal into eye space with u_MVMatrix and derives a brightness per vertex,
 * and the fragment shader multiplies the interpolated brightness into the texel.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Textured shader lit per vertex: a diffuse term from the light position in eye space plus the
 * light's ambient colour. The transparent flag is what makes MeshRenderer bind the normals.
 */
public class PerVertexTexturedShader extends ShaderProgram {

	private int ambientLocation;

	public PerVertexTexturedShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = true;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_Normal", "a_TexCoordinate" };

		// The normal gets w = 0 so the matrix's translation drops out, and normalize restores unit
		// length after any scaling. A normal facing the light gives diffuse 1 and one at right
		// angles gives 0. One facing away is clamped to 0, so it never darkens below ambient.
		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"uniform mat4 u_MVMatrix;\n" +
				"uniform vec3 u_LightPos;\n" +
				"uniform vec4 u_AmbientColor;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec3 a_Normal;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec4 v_Light;\n" +
				"void main()\n" +
				"{\n" +
				"	vec3 position = vec3(u_MVMatrix * a_Position);\n" +
				"	vec3 normal = normalize(vec3(u_MVMatrix * vec4(a_Normal, 0.0)));\n" +
				"	vec3 toLight = normalize(u_LightPos - position);\n" +
				"	float diffuse = max(dot(normal, toLight), 0.0);\n" +
				"	v_Light = min(u_AmbientColor + vec4(diffuse, diffuse, diffuse, 0.0), 1.0);\n" +
				"	v_Light.a = 1.0;\n" +
				"	v_TexCoordinate = a_TexCoordinate;\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// With ambient 0.3 per channel, diffuse 0.5 gives 0.8 and diffuse 0.9 is capped at 1.0.
		// v_Light's alpha is forced to 1, so the texel's alpha reaches the blend unchanged.
		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_Texture;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec4 v_Light;\n" +
				"void main()\n" +
				"{\n" +
				"	gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * v_Light;\n" +
				"}\n";
	}

	@Override
	public void render(Transform transform, Camera cam, Light light) {
		applyMatricesWithNormal(transform, cam);
		// With a null light nothing is uploaded, so the program keeps its last light position and
		// ambient colour, which GL starts at zero.
		if (light != null) {
			float[] position = light.getWorldPosition();
			GLES20.glUniform3f(handles.lightPositionHandle, position[0], position[1], position[2]);
			// getAmbient must supply at least four floats from index 0.
			GLES20.glUniform4fv(ambientLocation, 1, light.getAmbient(), 0);
		}
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.modelViewHandle = GLES20.glGetUniformLocation(program, "u_MVMatrix");
		handles.lightPositionHandle = GLES20.glGetUniformLocation(program, "u_LightPos");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		ambientLocation = GLES20.glGetUniformLocation(program, "u_AmbientColor");
	}
}
