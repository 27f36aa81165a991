/*
 * Sets up a point-sprite smoke program. Its vertex stage offsets each particle along z within a
 * band of uSmokeHeight that repeats as time advances, and shifts it in x in proportion to that
 * offset. Its fragment stage textures each point with gl_PointCoord. compileShader replaces the
 * inherited compilation so that a failure is logged with the driver's info log and raised as an
 * exception, with the outcome recorded in a static flag. bindLocations caches locations into both
 * the shared handles and fields inherited from ParticleShaderProgram.
 */
package tordania.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class SmokeParticle2dShader extends ParticleShaderProgram
{
	/**
	 * Static, so it reflects the last compile by any instance of this class, not by this one
	 * alone.
	 */
	private static boolean lastCompileOk = false;
	
	private int smokeHeightLocation = 0;
	private int scaleLocation = 0;

	/**
	 * Only read in render, so uScale is 1 and gl_PointSize equals uPointSize.
	 */
	private float scaleValue = 1.0f;
	
	public SmokeParticle2dShader()
	{
		shaderName = this.getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected int compileShader(int type, String shader) {
		// Zero stands for failure, both when glCreateShader returns 0 and when the compile fails.
		int result = 0;

		int shaderHandle = GLES20.glCreateShader(type);
		// Stays empty when glCreateShader itself returns 0, because the info log is only read
		// after a compile attempt.
		String errorText = "";
		 
		if (shaderHandle != 0) {
			// Pass in the shader source.
			GLES20.glShaderSource(shaderHandle, shader);

			// Compile the shader.
			GLES20.glCompileShader(shaderHandle);

			// Get the compilation status.
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) {
				// The info log is read through libGDX's AndroidGL20 wrapper, while every other
				// call here goes through GLES20.
				com.badlogic.gdx.graphics.GL20 gl = new AndroidGL20();
				errorText = gl.glGetShaderInfoLog(shaderHandle);
				Log.v("ShaderParent", "Compile error: " + errorText);

				// The failed shader object is deleted before the exception below, so it does not
				// outlive the error.
				GLES20.glDeleteShader(shaderHandle);
			} else {
				result = shaderHandle;
			}
		}

		// A failure is written to ErrorFile and then thrown, so callers never receive 0, and the
		// return below only yields a compiled shader handle.
		if (result == 0) {

			lastCompileOk = false;

			ErrorFile.logger.error("Error creating shader particle smoke 2d "+shaderName+": "+errorText);
			throw new RuntimeException("Error creating shader particle smoke 2d "+shaderName+": "+errorText);
		} else {

			lastCompileOk = true;

		}

		return result;
	}

	@Override
	protected void defineSources()
	{
		// ############################ VERTEX ############################

		attributeNames = new String[] { "a_Position" };

		// GLSL mod with a negative divisor gives values in (-uSmokeHeight, 0]. With uSmokeHeight
		// 2, aVelocity.z 1 and uTime 3, mod(3, -2) = 3 - (-2)·floor(-1.5) = -1, so the point moves
		// by -1 in z and by -1 times aVelocity.x in x.
		vertexSource =
		"precision mediump float;\n"
           + "uniform mat4 uMVPMatrix;\n"
           + "uniform float uPointSize;\n"
           + "uniform float uScale;\n"
           + "uniform float uTime;\n"
           + "uniform float uSmokeHeight;\n"
     
           + "attribute vec4 aPosition;\n"
           + "attribute vec2 aTextureCoord;\n"
           + "attribute vec3 aVelocity;\n"
           + "varying vec2 vTextureCoord;\n"
           + "varying float vHeight;\n"
     
           + "void main() {\n"
           + "\tvec4 position = aPosition;\n"
           + "\tvHeight = mod(aVelocity.z * uTime, -uSmokeHeight);\n"
           + "\tposition.z += vHeight;\n"
           + "\tposition.x += vHeight * aVelocity.x;\n"
           + "\tgl_PointSize = uPointSize / uScale;\n"
           + "\tgl_Position = uMVPMatrix * position;\n"
           + "\t\tvTextureCoord = aTextureCoord;\n"
           + "\tvHeight = (position.z - uSmokeHeight - vHeight) / uSmokeHeight;"
           + "}\n";

		// ############################ FRAGMENT ##########################

		fragmentSource =
		"precision mediump float;\n"
           + "varying vec2 vTextureCoord;\n"
           + "varying float vHeight;\n"
           + "uniform sampler2D uDiffuseTexture;\n"
           + "void main() {\n"
           + "\t\tgl_FragColor = texture2D(uDiffuseTexture, gl_PointCoord);\n"
           + "}\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light)
	{
		// Needs a non-null camera, whose position is read for each of the three components.
		applyTransform(transform, camera);
		GLES20.glUniform3f(handles.cameraPositionHandle, camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
		GLES20.glUniform1f(scaleLocation, scaleValue);
	}

	@Override
	public void bindLocations()
	{
		// Must run after linking. velocityHandle, pointSizeHandle and timeHandle are fields
		// inherited from ParticleShaderProgram, so this lookup fills them for the base class as
		// well.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		velocityHandle = GLES20.glGetAttribLocation(program, "aVelocity");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "uDiffuseTexture");
		pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize");
		timeHandle = GLES20.glGetUniformLocation(program, "uTime");
		scaleLocation = GLES20.glGetUniformLocation(program, "uScale");
		// render uploads the scale; no method shown assigns the smoke height, so it keeps its
		// default unless set elsewhere.
		smokeHeightLocation = GLES20.glGetUniformLocation(program, "uSmokeHeight");
	}
}
