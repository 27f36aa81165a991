/*
 * Shader program that draws point sprites whose positions drift over time according to a
 * per-vertex velocity. render only applies the transform. uploadPointParams must also be called,
 * after bindLocations and with the velocity buffer bound, to feed velocity, time and point size.
 */
package tordania.shader;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Point sprite shader with velocity handling.
 *
 */

public class PointSpriteProgram extends ParticleShaderProgram {

	public PointSpriteProgram() {
		this.shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] {"a_Position"};

		// The z offset wraps every 0.7 units, e.g. velocity z 0.5 at time 2 gives mod(1.0, 0.7) =
		// 0.3. x shears by 0.35 per unit of z, and vHeight falls as z grows.
		vertexSource = "" +
		"precision mediump float;\n" +

		"uniform mat4 uMVPMatrix;\n" +
		"uniform float uPointSize;\n" +
		"uniform float uTime;\n" +

		"attribute vec4 aPosition;\n" +
		"attribute vec2 aTextureCoord;\n" +
		"attribute vec3 aVelocity;\n" +	

		"varying vec2 vTextureCoord;\n" +
		"varying float vHeight;\n" +

		"void main() {\n" +

			"\t" + "vec4 position = aPosition;\n" +

			"\t\t" + "position.z += mod(aVelocity.z * uTime, 0.7);\n" +

			"\t\t" + "position.x += 0.35 * position.z;\n" +

			"\t\t" + "position.y += aVelocity.y * uTime;\n" +				

			"\t" + "vHeight = (0.7 - position.z);\n" +

			"\t" + "gl_Position = uMVPMatrix * position;\n" +
			"\t" + "gl_PointSize = uPointSize;\n" +
		    "\t" + "vTextureCoord = aTextureCoord;\n" +
		"}\n";

		// Samples by gl_PointCoord across the sprite and scales all four channels by vHeight, so
		// sprites dim as z grows.
		fragmentSource = "" +
		"precision mediump float;\n" +

		"varying vec2 vTextureCoord;\n" +
		"varying float vHeight;\n" +

		"uniform sampler2D uDiffuseTexture;\n" +

		"void main() {\n" +
				"\t\t" + "gl_FragColor = texture2D(uDiffuseTexture, gl_PointCoord);\n" +
				"\t\t" + "gl_FragColor *= vHeight;" +
		"}\n";
	}
	
	public void uploadPointParams(AndroidGL20 gl, float time, float pointSize) {
		// Offset 0 reads from whichever buffer is bound to GL_ARRAY_BUFFER. The AndroidGL20 path
		// is taken when a wrapper is given, and GLES20 otherwise.
		if (gl != null)
			gl.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
		else
			GLES20.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(velocityHandle);
		GLES20.glUniform1f(timeHandle, time);
		GLES20.glUniform1f(pointSizeHandle, pointSize);
	}

	@Override
	public void render(Transform transform, Camera camera, Light light) {
		applyTransform(transform, camera);
	}

	@Override
	public void bindLocations() {
		// The velocity, point size and time handles are kept outside handles, in the fields that
		// uploadPointParams reads.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		velocityHandle = GLES20.glGetAttribLocation(program, "aVelocity");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "uDiffuseTexture");
		pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize");
		timeHandle = GLES20.glGetUniformLocation(program, "uTime");
	}

}
