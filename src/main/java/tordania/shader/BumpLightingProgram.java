/*
 * Shader program that lights a textured surface from one directional light, bending the
 * interpolated normal with a normal map and dimming the light with distance. The constructor
 * stores the GLSL sources, and bindLocations looks up the attribute and uniform handles. render
 * must run with the program current, because it uploads the transform, a normal matrix derived
 * from the model matrix, and the light's ambient, power, position and attenuation before the draw.
 */
package tordania.shader;

import android.graphics.Matrix;
import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.transform.Transform;

public class BumpLightingProgram extends ShaderProgram {
	
	private int viewMatrixLocation;
	private int normalMatrixLocation;
	private int modelMatrixLocation;
	private int ambientColorLocation;
	private int ambientIntensityLocation;
	private int lightPowerLocation;
	private int lightAttenuationLocation;
	
	/**
	 * Reused output buffer for the 3x3 normal matrix sent to u_NMatrix.
	 */
	private float[] normalMatrix = new float[9];
	
	public BumpLightingProgram() {
		this.shaderName = getClass().getSimpleName();
		
		defineSources();
		
		transparent = true;
		lit = false;
		textured = true;
	}
	
	@Override
	protected void defineSources() {
		
		attributeNames = new String[] {"a_Position", "a_TextureCoord", "a_Normal"};
		
		// Attenuation reads components 1 to 3 of u_LightAttenuation as the coefficients of 1, dist
		// and dist squared; component 0 is ignored. E.g. (_, 1, 0.5, 0) at distance 2 gives
		// 1/(1+1) = 0.5.
		vertexSource = "" +
		"precision mediump float;\n" +
		"uniform mat4 u_MVPMatrix;\n" +	// A constant representing the combined model/view/projection matrix.
		"uniform mat3 u_NMatrix;\n" +
		"uniform mat4 u_MMatrix;\n" +
		"uniform mat4 u_VMatrix;\n" +
		"attribute vec4 a_Position;\n" +				// Per-vertex position information we will pass in.
		"attribute vec3 a_Normal;\n" +					// Per-vertex normal information we will pass in.
		"attribute vec2 a_TextureCoord;\n" +
		"varying vec2 v_TextureCoord;\n" +
		"varying vec3 N;\n" +
		"varying vec4 V;\n" +
		
		"uniform vec3 u_LightPos;\n" +		// Position of the light in world space
		
    	"uniform vec4 u_LightAttenuation;\n" +
        "varying float v_Attenuation;\n" +

		// The entry point for our vertex shader.
		"void main() {\n" +
        "	vec4 position = a_Position;\n" +
        "	float dist = 0.0;\n" +
        "	vec3 normal = a_Normal;\n" +

        // Transform the vertex into clip space.
    	"	gl_Position = u_MVPMatrix * position;\n" +
    	
    	// Pass the texture coordinate into the fragment shader so it can be interpolated.
    	"	v_TextureCoord = a_TextureCoord;\n" +
		
         /* World space normal: transforms normal vectors.  */       
         "	N = normalize(u_NMatrix * normal);\n" +
        
         // World space position
         "	V = u_MMatrix * position;\n" +
        
         // Distance to the light
         "	dist = distance(V.xyz, u_LightPos);\n" +
		
        "	v_Attenuation = 1.0 / " +
        "(u_LightAttenuation[1] + " +
        "u_LightAttenuation[2] * " +
        "dist + " +
        "u_LightAttenuation[3] * " +
        "dist * dist);\n" +
        "}";

		// Normal-map texels in 0..1 are remapped to -1..1, z is flipped, and the result is added
		// to the vertex normal. The diffuse term never drops below 0.1 times power and
		// attenuation, and ambient is added after texturing.
		fragmentSource = "" +
		"precision mediump float;\n" +
		"varying vec2 v_TextureCoord;\n" +
		"varying vec3 N;\n" +
		"varying vec4 V;\n" +
        "varying float v_Attenuation;\n" +
		"uniform sampler2D u_DiffuseTexture;\n" +
		"uniform sampler2D u_NormalTexture;\n" +
		
		"uniform vec4 u_AmbientColor;\n" +
		"uniform float u_AmbientIntensity;\n" +
		
		"uniform vec3 u_LightPos;\n" +
		"uniform float u_LightPower;\n" +
		
		"void main() {\n" +
		
		"	vec3 bumpnormal = normalize(texture2D(u_NormalTexture, v_TextureCoord).rgb * 2.0 - 1.0);" +
		"	bumpnormal.z = -bumpnormal.z;" +
		"	bumpnormal = normalize(bumpnormal + N);" +
		
		// Vector from vertex to light.
		"	vec3 L = normalize(u_LightPos - V.xyz);\n" +
		"	float intensity = 0.0;\n" +
		
    	"	intensity += u_LightPower * " +
        "max(dot(bumpnormal, L), " +
        "0.1) * v_Attenuation;\n" +
        
        " \tvec3 color = intensity * " +
        "texture2D(u_DiffuseTexture, " +
        "v_TextureCoord).rgb;" +
        
		"	gl_FragColor = vec4(color, 1.0) + " +
        "u_AmbientColor * u_AmbientIntensity;\n" +
		"}";
	}

	@Override
	public void render(Transform transform, Camera camera, Light lightmesh) {
		applyTransform(transform, camera);
		
		float[] modMat = transform.getMatrix();
		// The cast throws ClassCastException unless the light passed in is a DirectionalLight.
		DirectionalLight light = (DirectionalLight)lightmesh;
		
		float t[] = new float[9];
		float[] matrix = new float[9];
		Matrix M = new Matrix();
		Matrix N = new Matrix();
		
		// Copies the upper-left 3x3 of the column-major 4x4 model matrix, skipping index 3, index
		// 7 and index 11 upward. android.graphics.Matrix reads these nine values as rows, so it
		// holds the transpose.
		matrix[0] = modMat[0];
		matrix[1] = modMat[1];
		matrix[2] = modMat[2];
		matrix[3] = modMat[4];
		matrix[4] = modMat[5];
		matrix[5] = modMat[6];
		matrix[6] = modMat[8];
		matrix[7] = modMat[9];
		matrix[8] = modMat[10];

		M.setValues(matrix);
		// Reset first: if the matrix is singular, invert leaves N untouched, so the identity is
		// used.
		N.reset();
		M.invert(N);
		N.getValues(t);
		
		// Transposes the inverse. Once GL reads this row-major data as column-major, u_NMatrix is
		// the inverse transpose of the model's 3x3 part, which keeps normals perpendicular under
		// non-uniform scale.
		matrix[0] = t[0];
		matrix[1] = t[3];
		matrix[2] = t[6];
		matrix[3] = t[1];
		matrix[4] = t[4];
		matrix[5] = t[7];
		matrix[6] = t[2];
		matrix[7] = t[5];
		matrix[8] = t[8];
		
		// Round-trips through N to fill the reused normalMatrix field.
		N.setValues(matrix);
		
		N.getValues(normalMatrix);

		GLES20.glUniformMatrix3fv (normalMatrixLocation, 1, false,
				normalMatrix, 0);
		GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false,
				transform.getMatrix(), 0);
		GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false,
				camera.getViewMatrix(), 0);
	    // Ambient intensity takes the first diffuse component, and the light position is sent in
	    // world space to match V in the shaders.
	    GLES20.glUniform4fv(ambientColorLocation, 1, light.ambient, 0);
	    GLES20.glUniform1f(ambientIntensityLocation, light.diffuse[0]);
	    GLES20.glUniform3fv(handles.lightPositionHandle, 1, light.getWorldPosition(), 0);
		GLES20.glUniform1f(lightPowerLocation, light.intensity);
		GLES20.glUniform4fv(lightAttenuationLocation, 1, light.attenuation, 0);
	}

	@Override
	public void bindLocations() {
		
		// Must run while this program is current, because the glUniform1i calls below bind
		// u_DiffuseTexture to texture unit 0 and u_NormalTexture to unit 1.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TextureCoord");
		handles.lightPositionHandle = GLES20.glGetUniformLocation(program, "u_LightPos");
		
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_DiffuseTexture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.normalTexture = GLES20.glGetUniformLocation(program, "u_NormalTexture");
		GLES20.glUniform1i(handles.normalTexture, 1);
		
		viewMatrixLocation = GLES20.glGetUniformLocation(program, "u_VMatrix");
		normalMatrixLocation = GLES20.glGetUniformLocation(program, "u_NMatrix");
		modelMatrixLocation = GLES20.glGetUniformLocation(program, "u_MMatrix");
		ambientColorLocation = GLES20.glGetUniformLocation(program, "u_AmbientColor");
		ambientIntensityLocation = GLES20.glGetUniformLocation(program, "u_AmbientIntensity");
		
		lightPowerLocation = GLES20.glGetUniformLocation(program, "u_LightPower");
		lightAttenuationLocation = GLES20.glGetUniformLocation(program, "u_LightAttenuation");
	}
}
