/*
 * Drives a 3D point-sprite smoke column. The vertex stage wraps each particle's height into [0,
 * uSmokeHeight) as time advances, spreads it in x and z in proportion to that height, and sizes
 * points by their distance from the camera. The fragment stage fades sprites out toward the top.
 * bindVertexData supplies per-frame velocity, time, size, attenuation and friction, render adds
 * the transform and camera position, and setSmokeHeight uploads the column height directly. A
 * compile failure disables map animation through MapBuilder before the error is logged and thrown.
 */
package tordania.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.board.layout.MapBuilder;
import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class SmokeParticle3dShader extends ParticleShaderProgram
{
	/**
	 * Stays 0 until bindLocations runs, and setSmokeHeight writes through it, so binding must come
	 * first.
	 */
	private int smokeHeightLocation = 0;

	public SmokeParticle3dShader()
	{
		shaderName = this.getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected int compileShader(int type, String shader)
	{
		int result = 0;

		int shaderHandle = GLES20.glCreateShader(type);
		String errorText = "";

		if (shaderHandle != 0)
		{
			// Pass in the shader source.
			GLES20.glShaderSource(shaderHandle, shader);

			// Compile the shader.
			GLES20.glCompileShader(shaderHandle);

			// Get the compilation status.
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0)
			{
				com.badlogic.gdx.graphics.GL20 gl = new AndroidGL20();
				errorText = gl.glGetShaderInfoLog(shaderHandle);
				Log.v("ShaderParent", "Compile error: " + errorText);

				GLES20.glDeleteShader(shaderHandle);
			} else
			{
				result = shaderHandle;
			}
		}

		// Map animation is disabled before logging and throwing, so that change takes effect even
		// though the exception then reaches the caller.
		if (result == 0)
		{
			MapBuilder.disableAnimation();
			ErrorFile.logger.error("Error creating shader particle smoke 3d "+shaderName+": "+errorText);
			throw new RuntimeException("Error creating shader particle smoke 3d "+shaderName+": "+errorText);
		}

		return result;

	}

	/**
	 * The fragment stage discards texels with alpha below 0.1 before applying the height fade, so
	 * that cut-off depends on the texture alone, not on height.
	 */
	@Override
	protected void defineSources()
	{
		// ############################ VERTEX ############################

		attributeNames = new String[] { "a_Position" };

		// For positive uSmokeHeight the height wraps into [0, uSmokeHeight). With height 4, start
		// y 1, aVelocity.y·uFriction.y of 0.5 and uTime 10, mod(6, 4) = 2, so the particle sits at
		// y 2 and has drifted 2·aVelocity.x·uFriction.x in x. Point size is uPointSize divided by
		// the distance to the camera after the shift by uDistanceAtt, so 100 at distance 20 gives
		// 5 pixels. The final vHeight is 1 at the base and nears 0 at the top; at y 2 it is 0.5.
		vertexSource =
		"precision mediump float;\n"
           + "uniform mat4 uMVPMatrix;\n"
           + "uniform float uPointSize;\n"
           + "uniform vec3 uCamPos;\n"
           + "uniform vec3 uDistanceAtt;\n"
           + "uniform vec3 uFriction;\n"
           + "uniform float uTime;\n"
           + "uniform float uSmokeHeight;\n"

           + "attribute vec4 aPosition;\n"
           + "attribute vec2 aTextureCoord;\n"
           + "attribute vec3 aVelocity;\n"
           + "varying vec2 vTextureCoord;\n"
           + "varying float vHeight;\n"

           + "void main() {\n"
           + "\tvec4 position = aPosition;\n"
           + "\tvHeight = mod(position.y + aVelocity.y * uFriction.y * uTime, uSmokeHeight);\n"
           + "\t\tposition.y = vHeight;\n"
           + "\t\tposition.x += position.y * aVelocity.x * uFriction.x;\n"
           + "\t\tposition.z += position.y * aVelocity.z * uFriction.z;\n"
           + "\tvec3 cp = vec3(uCamPos);\n"
           + "\tfloat pdist = length(cp - (position.xyz + uDistanceAtt));\n"
           + "\tgl_PointSize = uPointSize / pdist;\n"
           + "\tgl_Position = uMVPMatrix * position;\n"
           + "\t\tvTextureCoord = aTextureCoord;\n"
           + "\tvHeight = (uSmokeHeight - vHeight) / uSmokeHeight;"
           + "}\n";

		// ############################ FRAGMENT ##########################

		fragmentSource =
		"precision mediump float;\n"
           + "varying vec2 vTextureCoord;\n"
           + "varying float vHeight;\n"
           + "uniform sampler2D uDiffuseTexture;\n"
           + "void main() {\n"
           + "\t\tgl_FragColor = texture2D(uDiffuseTexture, gl_PointCoord);\n"
           + "\t\tif (gl_FragColor.a < 0.1) discard;\n"
           + "\t\tgl_FragColor.a *= vHeight;"
           + "}\n";
	}

	/**
	 * glUniform writes to the program in use, so call this while this shader is bound. A height of
	 * 0 would make the vertex stage divide by zero.
	 */
	public void setSmokeHeight(float newHeight)
	{
		GLES20.glUniform1f(smokeHeightLocation, newHeight);
	}

	/**
	 * The velocity pointer uses offset 0 and stride 0 with the buffer-offset form of
	 * glVertexAttribPointer. A buffer of tightly packed three-float velocities must therefore be
	 * bound to GL_ARRAY_BUFFER beforehand; alGL20 only decides which binding issues the call. The
	 * attenuation and friction arrays each need at least three floats.
	 */
	@Override
	public void bindVertexData(AndroidGL20 alGL20, float time, float pointSize, float[] cameraDistanceAttenuationFloatArray, float[] friction)
	{
		if (alGL20 != null) {

			alGL20.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);

		} else {

			GLES20.glVertexAttribPointer(velocityHandle, 3, GLES20.GL_FLOAT, false, 0, 0);

		}
		// The attribute array is enabled after its pointer is set, and it stays enabled after this
		// call returns.
		GLES20.glEnableVertexAttribArray(velocityHandle);
		GLES20.glUniform1f(timeHandle, time);
		GLES20.glUniform1f(pointSizeHandle, pointSize);
		GLES20.glUniform3fv(cameraDistanceAttenuationArray, 1, cameraDistanceAttenuationFloatArray, 0);
		GLES20.glUniform3fv(frictionHandle, 1, friction, 0);
	}

	@Override
	public void render(Transform transform, Camera camera, Light light)
	{
		applyTransform(transform, camera);
		// Needs a non-null camera. Its position feeds uCamPos, the point from which point sizes
		// are measured.
		GLES20.glUniform3f(handles.cameraPositionHandle, camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
	}

	@Override
	public void bindLocations()
	{
		// Must run after the program is linked. This method looks up every handle that
		// bindVertexData and setSmokeHeight use, plus uCamPos for render.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		velocityHandle = GLES20.glGetAttribLocation(program, "aVelocity");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "uDiffuseTexture");
		cameraDistanceAttenuationArray = GLES20.glGetUniformLocation(program, "uDistanceAtt");
		frictionHandle = GLES20.glGetUniformLocation(program, "uFriction");
		pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize");
		timeHandle = GLES20.glGetUniformLocation(program, "uTime");
		handles.cameraPositionHandle = GLES20.glGetUniformLocation(program, "uCamPos");
		smokeHeightLocation = GLES20.glGetUniformLocation(program, "uSmokeHeight");
	}
}
