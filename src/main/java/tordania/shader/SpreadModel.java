/*
 * Animates splash particles on the GPU. Each vertex carries a start position and a velocity, and
 * the vertex stage moves it by velocity times the fractional part of uTime, so every particle
 * restarts at its origin at each whole time unit. The fragment stage samples the texture across
 * the point sprite and scales its alpha by a fade that runs from 1 down towards 0 over each loop.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Point-sprite shader of the water splashes: each particle moves out from its start along its
 * velocity, loops once per time unit and fades as it goes.
 */
public class SpreadModel extends ParticleShaderProgram {

	public SpreadModel() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "aPosition" };

		// Worked through: uTime 2.25 gives phase 0.25, so a particle with velocity (4,0,0) sits 1
		// unit along x from its start, with vFade 0.75.
		vertexSource = "precision mediump float;\n" +
				"uniform mat4 uMVPMatrix;\n" +
				"uniform float uPointSize;\n" +
				"uniform float uTime;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec3 aVelocity;\n" +
				"varying float vFade;\n" +
				"void main() {\n" +
				"	float phase = fract(uTime);\n" +
				"	vec4 position = aPosition;\n" +
				"	position.xyz += aVelocity * phase;\n" +
				"	vFade = 1.0 - phase;\n" +
				"	gl_Position = uMVPMatrix * position;\n" +
				"	gl_PointSize = uPointSize;\n" +
				"}\n";

		fragmentSource = "precision mediump float;\n" +
				"varying float vFade;\n" +
				"uniform sampler2D uDiffuseTexture;\n" +
				"void main() {\n" +
				"	gl_FragColor = texture2D(uDiffuseTexture, gl_PointCoord);\n" +
				"	gl_FragColor.a *= vFade;\n" +
				"}\n";
	}

	/**
	 * render writes only the transform, so uTime and uPointSize keep whatever was last written
	 * through the inherited timeHandle and pointSizeHandle.
	 */
	@Override
	public void render(Transform transform, Camera camera, Light light) {
		applyTransform(transform, camera);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		// Velocity, point size and time go into handles inherited from ParticleShaderProgram
		// rather than into ShaderHandles slots.
		velocityHandle = GLES20.glGetAttribLocation(program, "aVelocity");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "uDiffuseTexture");
		pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize");
		timeHandle = GLES20.glGetUniformLocation(program, "uTime");
	}
}
