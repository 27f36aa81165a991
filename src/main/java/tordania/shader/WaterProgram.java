/*
 * Shader program for a rippling textured water surface. The vertex shader displaces vertices and
 * normals with a circular wave from a fixed centre, and the fragment shader offsets the texture
 * lookup by the same displacement. render only applies the transform. Time, ripple speed, the
 * model and normal matrices and the camera position reach the shader only through setUniforms,
 * which must be called with the program current.
 */
package tordania.shader;

import android.graphics.Matrix;
import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class WaterProgram extends ShaderProgram {

	private int timeLocation;
	private int rippleSpeedLocation;
	private int normalMatrixLocation;
	private int modelMatrixLocation;
	
	private float[] normalMatrix = new float[9];
	
	/**
	 * Scratch arrays reused across setUniforms calls for the normal-matrix computation.
	 */
	private float[] inverseMatrix = new float[9];
	private float[] scratchMatrix = new float[9];
	
	public WaterProgram() {
		this.shaderName = getClass().getSimpleName();
		defineSources();
		transparent = true;
		lit = false;
		textured = true;
	}
	
	@Override
	protected void defineSources() {
		attributeNames = new String[] {"a_Position", "a_Normal", "a_TextureCoord"};

		// processTouch centres the waves at (5, 0) in a plane built from vertex z and x. timedist
		// ramps from 0 to 1 as time reaches 6 times the distance, so the wavefront spreads
		// outward; e.g. distance 1 at time 3 gives 0.5. The displacement amplitude is 0.01, scaled
		// by 15 on vertices and normals.
		vertexSource = "" +
		"uniform mat4 u_MVPMatrix;\n" +
		"uniform mat4 u_MMatrix;\n" +
		"uniform mat3 u_NMatrix;\n" +
		"attribute vec4 a_Position;\n" +
		"attribute vec2 a_TextureCoord;\n" +
		"attribute vec3 a_Normal;\n" +
		"uniform vec3 u_Camera_Position;\n" +
		"uniform float u_Time;\n" +
		"uniform float u_RippleSpeed;\n" +
		"varying vec2 v_Displace;\n" +
		"varying vec2 v_TextureCoord;\n" +
		"varying vec3 v_ReflectDir;\n" +

		"vec2 processTouch(float time)\n" +
		"{\n" +
			"\t" + "vec2 pos = vec2(a_Position.z + 1.0, (a_Position.x + " + ".5) - 1.0);" +

			"\t" + "vec2 diff = normalize(pos);\n" +
			"\t" + "float dist = distance(vec2(5.0, 0.0), pos);\n" +
			"\t" + "float timedist = min(1.0, time / (dist * 6.0));\n" +
		    "\t" + "vec2 displ = diff * cos(dist*50.0-time*u_RippleSpeed) * 0.01 * timedist;\n" +
		    "\t" + "return displ;\n" +
		"}\n" +
		// Main ------------------------------------------------------------------------
		"void main()\n" +
		"{\n" +

			// Creating displacement
			"\t" + "vec2 displ = processTouch(u_Time);\n" +

			// Displace vertices
			"\t" + "vec4 pos = a_Position;\n" +
			"\t" + "pos.y += displ.y * 15.0;\n" +
			"\t" + "pos.x += displ.x * 15.0;\n" +
			"\t" + "gl_Position = u_MVPMatrix * pos;\n" +

			// Ouput Varying
			"\t" + "v_Displace = displ;\n" +
			"\t" + "v_ReflectDir = normalize(v_ReflectDir);\n" +

			"\t" + "v_TextureCoord = a_TextureCoord;\n" +

			"\t" + "vec4 V = u_MMatrix * a_Position;\n" +
			"\t" + "vec3 eyeDir = normalize(V.xyz - u_Camera_Position.xyz);\n" +

			// Per-vertex reflection direction for environment mapping 
			"\t" + "vec3 N = a_Normal;\n" +
			"\t" + "N.x += displ.x * 15.0;\n" +
			"\t" + "N.z += displ.y * 15.0;\n" +

			"\t" + "N = normalize(u_NMatrix * N);\n" +
			"\t" + "v_ReflectDir = reflect(eyeDir, N);\n" +
		"}\n";

		// The displacement is added directly to the texture coordinate, shifting each axis of the
		// sample by at most 0.01.
		fragmentSource = "" +
		"precision highp float;" +
		"varying vec2 v_TextureCoord;" +
		"varying vec2 v_Displace;\n" +
		"varying vec3 v_ReflectDir;\n" +
		"uniform sampler2D u_Texture;" +
		"void main() {\n" +
				"\t" + "vec2 texCoord = v_TextureCoord;\n" +
				"\t" + "texCoord += v_Displace;\n" +
				"\t" + "vec4 color = texture2D(u_Texture, texCoord);\n" +
				"\t" + "gl_FragColor = color;\n" +
		"}";
	}
	
	/**
	 * modelMatrix must be a column-major 4x4 with 16 entries. Its upper-left 3x3 is inverted and
	 * transposed so that u_NMatrix is the inverse transpose, and a singular matrix yields the
	 * identity because N is reset first.
	 */
	public void setUniforms(float time, float rippleSpeed, float[] modelMatrix, Camera camera) {
		
		Matrix M = new Matrix();
		Matrix N = new Matrix();
		
		/* Calculate the normal matrix */
		scratchMatrix[0] = modelMatrix[0];
		scratchMatrix[1] = modelMatrix[1];
		scratchMatrix[2] = modelMatrix[2];
		scratchMatrix[3] = modelMatrix[4];
		scratchMatrix[4] = modelMatrix[5];
		scratchMatrix[5] = modelMatrix[6];
		scratchMatrix[6] = modelMatrix[8];
		scratchMatrix[7] = modelMatrix[9];
		scratchMatrix[8] = modelMatrix[10];
		M.setValues(scratchMatrix);
		N.reset();
		M.invert(N);
		N.getValues(inverseMatrix);
		scratchMatrix[0] = inverseMatrix[0];
		scratchMatrix[1] = inverseMatrix[3];
		scratchMatrix[2] = inverseMatrix[6];
		scratchMatrix[3] = inverseMatrix[1];
		scratchMatrix[4] = inverseMatrix[4];
		scratchMatrix[5] = inverseMatrix[7];
		scratchMatrix[6] = inverseMatrix[2];
		scratchMatrix[7] = inverseMatrix[5];
		scratchMatrix[8] = inverseMatrix[8];
		N.setValues(scratchMatrix);
		N.getValues(normalMatrix);

		GLES20.glUniformMatrix3fv (normalMatrixLocation, 1, false,
				normalMatrix, 0);
		GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false,
				modelMatrix, 0);
	    // The camera position is used with the model-transformed vertex to find the eye direction
	    // for reflection.
	    GLES20.glUniform3fv(handles.cameraPositionHandle, 1, camera.position.toArray(), 0);

		GLES20.glUniform1f(timeLocation, time);
		GLES20.glUniform1f(rippleSpeedLocation, rippleSpeed);
	}
	

	@Override
	public void render(Transform transform, Camera camera, Light lightmesh) {
		applyTransform(transform, camera);	
	}

	@Override
	public void bindLocations() {
		// Only the location of u_Texture is read; no sampler unit is set here, so it keeps its
		// default unit 0.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		normalMatrixLocation = GLES20.glGetUniformLocation(program, "u_NMatrix");
		modelMatrixLocation = GLES20.glGetUniformLocation(program, "u_MMatrix");
		
		handles.normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TextureCoord");

		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");

		timeLocation = GLES20.glGetUniformLocation(program, "u_Time");
		rippleSpeedLocation = GLES20.glGetUniformLocation(program, "u_RippleSpeed");
		handles.cameraPositionHandle = GLES20.glGetUniformLocation(program, "u_Camera_Position");
	}
}
