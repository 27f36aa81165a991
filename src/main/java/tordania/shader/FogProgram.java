/*
 * Shader program that textures a surface with two scrolling layers and blends it toward a fog
 * colour by a per-vertex density. Density is full near the origin in the xz plane and fades
 * linearly to zero at the far range. Beyond that range, the distance to a second point, u_Enemy,
 * is used instead. render uploads the fog parameters and advances the scroll offset on each call,
 * so it runs once per frame with the program current.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader program that produces fog.
 * 
 * 
 */

public class FogProgram extends ShaderProgram {
	
	/**
	 * Uniform handles filled by bindLocations and read by render, so bindLocations must come
	 * first.
	 */
	private int fogColorLocation;
	private int fogNearLocation;
	private int fogFarLocation;
	private int enemyPositionLocation;
	private int texShiftLocation;
	
	/**
	 * u_Enemy coordinates, uploaded on every render.
	 */
	private float enemyX = 0.0f;
	private float enemyY = 0.0f;
	
	/**
	 * With alpha 0, heavily fogged pixels also fade toward transparent alpha.
	 */
	private float[] fogColor = new float[] {1.0f, 1.0f, 1.0f, 0.0f};
	/**
	 * Fog range in world xz units from the origin: density is 1 inside fogNear and 0 beyond
	 * fogFar.
	 */
	private float fogNear = 0.2f;
	private float fogFar = 0.7f;
	
	/**
	 * Horizontal texture scroll, kept in [0, 1) by render.
	 */
	private float texShift = 0.0f;
	
	public FogProgram() {
		this.shaderName = getClass().getSimpleName();
		
		defineSources();
		
		transparent = false;
		lit = false;
		textured = true;
	}
	
	@Override
	protected void defineSources() {
		
		attributeNames = new String[] {"a_Position", "a_TexCoordinate"};
		
		// Worked case with near 0.2 and far 0.7: depth 0.45 gives 1 - 0.25/0.5 = 0.5 density. A
		// depth exactly equal to u_FogNear matches no branch and keeps density 0. The second layer
		// scrolls three times faster than the first.
		vertexSource = "" +
				"uniform mat4 u_MVPMatrix;   \t\t\n" + 			// A constant representing the combined model/view/projection matrix.		
				"uniform mat4 u_MMatrix;    \t\t\n" +

				"attribute vec4 a_Position;  \t\t\n" + 			// Per-vertex position information we will pass in.
				"attribute vec2 a_TexCoordinate; \t\n" +			// Per-vertex texture coordinate information we will pass in.

				"varying vec2 v_TexCoordinate;\t\n" +			// Texture coordinates passed to the fragment shader.
				"varying vec2 v_TexCoordinate2;\n" +
				"varying float v_FogDensity;\t\t\n" +			// Fog density passed to the fragment shader.
				"uniform float u_FogNear;\t\t\t\n" +			// Fog range
				"uniform float u_FogFar;\t\t\t\n" +
				"uniform vec2 u_Enemy;            \n" +
				"uniform float u_TexShift;        \n" +
										
				"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" + 			// The entry point for our vertex shader.
				"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
				"    v_TexCoordinate.x += u_TexShift;                             \n" +
				"\t   v_TexCoordinate2 = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
				"    v_TexCoordinate2.x += u_TexShift * 3.0;                             \n" +
				// Transform the vertex into clip space.
				"    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n" +
				"    vec4 pos = u_MMatrix * a_Position;                           \n" +
				// Calculate the fog density
				"\t   float fogDepth = length(pos.xz);\t\t\t\t\t\t        \n" +
				"\t    v_FogDensity = 0.0;\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\tif (fogDepth > u_FogFar) {\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\tfogDepth = distance(u_Enemy, pos.xz);\t\t\t\t\t\n" +
				"\t\t    if (fogDepth > u_FogFar) {\t\t\t\t\t\t\t\t\n" +
				"\t            v_FogDensity = 0.0;\t\t\t\t\t\t\t\t\t\n" +
				"         }else if (fogDepth > u_FogNear) {                       \n" +
				"\t\t\t       float newDepth = fogDepth - u_FogNear;\t\t    \n" +
				"                v_FogDensity = 1.0 - newDepth/(u_FogFar - u_FogNear);\n" +
				"\t\t    }else if (fogDepth < u_FogNear) {\t\t\t\t\t\t\n" +
				"\t\t\t    v_FogDensity = 1.0;\t\t\t\t\t\t\t\t\t\n" +
				"\t\t    }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t}else if(fogDepth > u_FogNear) {\t\t\t\t\t\t\t\n" +
				"\t\t\t       float newDepth = fogDepth - u_FogNear;\t\t    \n" +
				"\t\t\t       v_FogDensity = 1.0 - newDepth/(u_FogFar - u_FogNear);\n" +
				"\t\t}else if (fogDepth < u_FogNear) {\t\t\t\t\t\t\t\n" +
				"\t\t\tv_FogDensity = 1.0;\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +

				"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";


		// The second texture is laid over the first by its own alpha, then the result is mixed
		// toward u_FogColor by the fog density.
		fragmentSource = "" +
				"precision mediump float;  \t\n" +		// Set the default precision to medium.
				"uniform sampler2D u_Texture;\t\n" +
				"uniform sampler2D u_Texture2;\t\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate2;\n" +
				"varying float v_FogDensity;\t\t\t\n" +
				"uniform vec4 u_FogColor;\t\t\t\t\n" +			// Fog colour

				"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +		// The entry point for our fragment shader.
				"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "     vec4 texColor = texture2D(u_Texture, v_TexCoordinate);\n" +
                "     vec4 texColor2 = texture2D(u_Texture2, v_TexCoordinate2);\n" +
                "     vec4 fogColor = vec4(mix(texColor.rgb, texColor2.rgb, texColor2.a), 1.0);\n" +
                "\t    gl_FragColor = mix(fogColor,u_FogColor,v_FogDensity);\t\t\t\t\t\t\n" +
				"}";
	}
	
	public void setEnemyPosition(float x, float y) {}

	@Override
	public void render(Transform transform, Camera camera, Light lightmesh) {
		applyMatricesWithView(transform, camera);
		GLES20.glUniform4fv(fogColorLocation, 1, fogColor, 0);
		GLES20.glUniform1f(fogNearLocation, fogNear);
		GLES20.glUniform1f(fogFarLocation, fogFar);
		GLES20.glUniform2f(enemyPositionLocation, enemyX, enemyY);
		// The scroll grows by 1e-5 per unit of delta time, e.g. a delta of 16 adds 0.00016. Once
		// it reaches 1 the modulo wraps it, e.g. 1.00012 becomes 0.00012, which keeps the float
		// small.
		texShift = (float) (texShift + 1e-05 * GameUtil.getDeltaTime());
		if (texShift >= 1.0f) {
			texShift = texShift % 1.0f;
		}
		GLES20.glUniform1f(texShiftLocation, texShift);
	}

	@Override
	public void bindLocations() {
		
		// Call with the program current: the glUniform1i calls bind u_Texture to unit 0 and
		// u_Texture2 to unit 1.
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.modelMatrixLocation = GLES20.glGetUniformLocation(program, "u_MMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 0);
		handles.texture2 = GLES20.glGetUniformLocation(program, "u_Texture2");
		GLES20.glUniform1i(handles.texture2, 1);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		fogColorLocation = GLES20.glGetUniformLocation(program, "u_FogColor");
		fogNearLocation = GLES20.glGetUniformLocation(program, "u_FogNear");
		fogFarLocation = GLES20.glGetUniformLocation(program, "u_FogFar");
		enemyPositionLocation = GLES20.glGetUniformLocation(program, "u_Enemy");
		texShiftLocation = GLES20.glGetUniformLocation(program, "u_TexShift");
	}
}
