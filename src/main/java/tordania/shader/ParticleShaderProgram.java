/*
 * Base class holding the extra handle fields that point-sprite particle programs need, plus the
 * per-draw upload of velocity, time and point size.
 */
package tordania.shader;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

/**
 * Base for the point-sprite particle shaders: besides the common handles it keeps the velocity
 * attribute and the time, point size, friction and distance attenuation uniforms.
 */
public class ParticleShaderProgram extends ShaderProgram {

	protected int velocityHandle;
	protected int timeHandle;
	protected int pointSizeHandle;
	protected int frictionHandle;
	protected int cameraDistanceAttenuationArray;

	/**
	 * Velocity is read from the bound buffer at offset 0, three floats per vertex; the GL wrapper
	 * is used when supplied.
	 */
	public void uploadPointParams(AndroidGL20 gl, float time, float pointSize) {
		// The int-offset form of glVertexAttribPointer reads from the buffer bound to
		// GL_ARRAY_BUFFER, so that buffer must hold the velocities when this runs.
		if (gl != null)
			gl.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
		else
			GLES20.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(velocityHandle);
		// These uniforms go to the program in use, so the particle program must be bound first.
		GLES20.glUniform1f(timeHandle, time);
		GLES20.glUniform1f(pointSizeHandle, pointSize);
	}

	/**
	 * Programs without attenuation and friction uniforms take only the time and point size.
	 */
	public void bindVertexData(AndroidGL20 gl, float time, float pointSize, float[] cameraDistanceAttenuation, float[] friction) {
		uploadPointParams(gl, time, pointSize);
	}
}
