/*
 * Draws textured geometry with a GLSL program that sends the world-space position and a
 * transformed normal to the fragment stage, alongside the usual MVP transform. bindLocations
 * caches uniform and attribute locations once the program is linked. On each draw, render uploads
 * the model matrix, a 3x3 normal matrix built from it, and the ambient, diffuse, position,
 * intensity and specular values of the given light. The colour written per fragment is the texture
 * sample at the interpolated coordinate.
 */
package tordania.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class LightingShader extends ShaderProgram
{
	/**
	 * These uniform locations stay 0 until bindLocations runs. A location of -1, returned for a
	 * uniform the linked program lacks, makes the matching glUniform call a no-op.
	 */
	private int normalMatrixLocation;
	private int modelViewLocation;
	private int ambientColorLocation;
	private int ambientIntensityLocation;
	private int lightPowerLocation;
	private int lightAttenuationLocation;
	/**
	 * Scratch buffer reused on every render to hold the 3x3 normal matrix that is uploaded to
	 * u_NMatrix.
	 */
	private float[] normalMatrix = new float[9];
	
	public LightingShader()
	{
		shaderName = this.getClass().getSimpleName();
		defineSources();
		transparent = true;
		lit = false;
		textured = true;
	}
	
	@Override
	protected void defineSources()
	{
		// ############################ VERTEX ############################

		attributeNames = new String[] { "a_Position", "a_Normal", "a_TexCoordinate" };

		// The vertex stage outputs the clip position from u_MVPMatrix and the world position from
		// u_MMatrix. It also rotates the normal by u_NMatrix and normalises it again, because a
		// non-uniform scale would otherwise change its length.
		vertexSource =
		"uniform mat4 u_MVPMatrix;   \t\t\n" +
		"uniform mat4 u_MMatrix;    \t\t\n" +
		"uniform mat3 u_NMatrix;    \t\t\n" +
		"uniform vec4 u_LightAttenuation;\t\n" +
		"attribute vec4 a_Position;  \t\t\n" +
		"attribute vec3 a_Normal;\t\t\t\n" +
		"attribute vec2 a_TexCoordinate; \t\n" +
		"varying vec4 v_Position;    \t\t\n" +
		"varying vec3 v_Normal;      \t\t\n" +
		"varying vec2 v_TexCoordinate;\t\n" +
		"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t   vec4 position = a_Position;\t\t\t\t\t\t\t\t\t\n" +
		"\t   vec3 normal = a_Normal;\t\t\t\t\t\t\t\t\t\t\n" +
		"\t   gl_Position = u_MVPMatrix * position;\t\t\t\t\t\t\n" +
		"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
		"    v_Position = u_MMatrix * position;\t\t\t\t\t\t\t\n" +
		"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
		"    v_Normal = normalize(u_NMatrix * normal);\t\t\t\t\t\n" +
		"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		
		// ############################ FRAGMENT ##########################
		
		fragmentSource = 
		"\tprecision mediump float;  \t\n" + 
		"uniform float u_LightPower;  \n" +
		"uniform vec3 u_LightPos;   \t\n" +
		"uniform sampler2D u_Texture;\t\n" +
		"uniform vec4 u_AmbientColor;\n" +
		"uniform vec4 u_AmbientIntensity;\n" +
		"varying vec4 v_Position;   \t\n" +
		"varying vec3 v_Normal;     \t\n" +
		"varying vec2 v_TexCoordinate;\n" +
		"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tfloat intensity = 0.0;\t\t\t\t\t\t\t\t\t\n" +
		"\t\tfloat dist = 0.0;\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tvec3 L = vec3(0.0);\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tL = normalize(u_LightPos - v_Position.xyz);\n" +
		"\t\tintensity += u_LightPower * max(dot(v_Normal, L), 0.1) ;\t\n" +
		"\t\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate);\t\t\t\t\t\t\t\n" +
		"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
	}
	
	/**
	 * Requires a non-null light, whose getters are called without a check. A null transform is
	 * allowed and falls back to an identity model matrix.
	 */
	@Override
	public void render(Transform transform, Camera camera, Light light)
	{
    	applyTransform(transform, camera);

		float[] model = null;
		// With no transform the model matrix is identity, so the normal matrix built below is
		// identity as well.
		if (transform == null)
		{
			model = new float[16];
			Matrix.setIdentityM(model, 0);
		} else {
			model = transform.getMatrix();
		}

  	  float[] outgoingMatrix=new float[9];
  	  float[] incomingMatrix=new float[9];
  	  android.graphics.Matrix incoming=new android.graphics.Matrix();
  	  android.graphics.Matrix outgoing=new android.graphics.Matrix();    

  	  // Copies the upper-left 3x3 of the column-major GL matrix (indices 0-2, 4-6 and 8-10) and
  	  // skips the translation column and bottom row. android.graphics.Matrix reads these nine
  	  // values row by row, so it holds the transpose of that 3x3.
  	  incomingMatrix[0]=model[0];
  	  incomingMatrix[1]=model[1];
  	  incomingMatrix[2]=model[2];
  	  incomingMatrix[3]=model[4];
  	  incomingMatrix[4]=model[5];
  	  incomingMatrix[5]=model[6];
  	  incomingMatrix[6]=model[8];
  	  incomingMatrix[7]=model[9];
  	  incomingMatrix[8]=model[10];
 	  
  	  incoming.setValues(incomingMatrix);
  	  
  	  // reset leaves outgoing as identity, and invert only writes its argument when the matrix can
  	  // be inverted. A singular model, such as a zero scale, therefore yields an identity normal
  	  // matrix rather than leftover values.
  	  outgoing.reset();
  	  incoming.invert(outgoing);
  	  
  	  // outgoing now holds the inverse of the transposed 3x3, which equals the transpose of the
  	  // inverse.
  	  outgoing.getValues(outgoingMatrix);
  	  
  	  // transpose of the inverse
  	  incomingMatrix[0]=outgoingMatrix[0];
  	  incomingMatrix[1]=outgoingMatrix[3];
  	  incomingMatrix[2]=outgoingMatrix[6];
  	  incomingMatrix[3]=outgoingMatrix[1];
  	  incomingMatrix[4]=outgoingMatrix[4];
  	  incomingMatrix[5]=outgoingMatrix[7];
  	  incomingMatrix[6]=outgoingMatrix[2];
  	  incomingMatrix[7]=outgoingMatrix[5];
  	  incomingMatrix[8]=outgoingMatrix[8];
  	  
  	  // After the swap the array is the inverse read row by row, and uploading it with
  	  // transpose=false makes GL read it column by column. The shader therefore receives the
  	  // inverse transpose, the matrix that keeps normals perpendicular to scaled surfaces. For
  	  // example, a model that scales x by 2 gives 0.5 in the first diagonal slot.
  	  outgoing.setValues(incomingMatrix);
  	  outgoing.getValues(normalMatrix);
  	  
		GLES20.glUniformMatrix3fv(normalMatrixLocation, 1, false, normalMatrix, 0);
		// The full model matrix goes to u_MMatrix, so v_Position is in world space, the same space
		// in which u_LightPos is used.
		GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, model, 0);

		// The light's diffuse and specular arrays go to the uniforms named u_AmbientIntensity and
		// u_LightAttenuation. The ambient, diffuse and specular arrays must each hold at least
		// four floats, and the position at least three.
		GLES20.glUniform4fv(ambientColorLocation, 1, light.getAmbient(), 0);
		GLES20.glUniform4fv(ambientIntensityLocation, 1, light.getDiffuse(), 0);
		GLES20.glUniform3fv(handles.lightPositionHandle, 1, light.getPosition(), 0);
		GLES20.glUniform1f(lightPowerLocation, light.getIntensity());
		GLES20.glUniform4fv(lightAttenuationLocation, 1, light.getSpecular(), 0);
	}
	
	@Override
	public void bindLocations()
	{
		// Must run after the program is linked, because it reads every location from program;
		// render relies on the values set here.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		modelViewLocation = GLES20.glGetUniformLocation(program, "u_MMatrix");
		handles.lightPositionHandle = GLES20.glGetUniformLocation(program, "u_LightPos");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		normalMatrixLocation = GLES20.glGetUniformLocation(program, "u_NMatrix");

		lightPowerLocation = GLES20.glGetUniformLocation(program, "u_LightPower");
		lightAttenuationLocation = GLES20.glGetUniformLocation(program, "u_LightAttenuation");
		ambientColorLocation = GLES20.glGetUniformLocation(program, "u_AmbientColor");
		ambientIntensityLocation = GLES20.glGetUniformLocation(program, "u_AmbientIntensity");		
	}
}
