/*
 * Blends a land texture with animated water for each fragment. The vertex stage derives two sets
 * of water coordinates from the tile's texture coordinate and a shared scroll offset. The fragment
 * stage mixes the two water samples, then chooses between land and water by the mask's red
 * channel. render advances the offset by frame time before each draw, so the water moves at the
 * same speed at any frame rate, and bindLocations ties the samplers to units 0, 1 and 2 once.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Land tiles with moving water, drawn from a MultibitmapTexture: the water mask on unit 0, the
 * land on unit 1 and the water texture on unit 2. Where the mask's red channel is set the land
 * gives way to two water layers that drift against each other.
 */
public class WaterLandsShader extends ShaderProgram {

	/**
	 * Grows with frame time and is folded back into [0,1) once it reaches 2.
	 */
	private float waterOffset = 0.0f;
	/**
	 * Location of u_Offset, filled by bindLocations.
	 */
	private int offsetLocation;

	public WaterLandsShader() {
		shaderName = getClass().getSimpleName();
		defineSources();
		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		// Both water sets scale the coordinate by 4, giving four texture widths per tile. The
		// first layer's sampled x grows with the offset while the mirrored second layer's x
		// shrinks, and the second layer also shifts in y, so the two layers drift against each
		// other.
		vertexSource = "uniform mat4 u_MVPMatrix;\n" +
				"uniform float u_Offset;\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinateWater;\n" +
				"varying vec2 v_TexCoordinateWater2;\n" +
				"void main()\n" +
				"{\n" +
				"	v_TexCoordinate = a_TexCoordinate;\n" +
				"	v_TexCoordinateWater = vec2(a_TexCoordinate.x * 4.0 + u_Offset, a_TexCoordinate.y * 4.0);\n" +
				"	v_TexCoordinateWater2 = vec2(-a_TexCoordinate.x * 4.0 + 1.0 - u_Offset, a_TexCoordinate.y * 4.0 + u_Offset);\n" +
				"	gl_Position = u_MVPMatrix * a_Position;\n" +
				"}\n";

		// The water is 40% first layer and 60% second. A mask red of 0 keeps the land, 1 shows the
		// water and 0.5 blends them evenly; output alpha is always 1.
		fragmentSource = "precision mediump float;\n" +
				"uniform sampler2D u_MaskTexture;\n" +
				"uniform sampler2D u_Texture;\n" +
				"uniform sampler2D u_WaterTexture;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec2 v_TexCoordinateWater;\n" +
				"varying vec2 v_TexCoordinateWater2;\n" +
				"void main()\n" +
				"{\n" +
				"	vec3 land = texture2D(u_Texture, v_TexCoordinate).rgb;\n" +
				"	vec3 water = mix(texture2D(u_WaterTexture, v_TexCoordinateWater), texture2D(u_WaterTexture, v_TexCoordinateWater2), 0.6).rgb;\n" +
				"	gl_FragColor = vec4(mix(land, water, texture2D(u_MaskTexture, v_TexCoordinate).r), 1.0);\n" +
				"}\n";
	}

	@Override
	public void render(Transform transform, Camera camera, Light light) {
		applyTransform(transform, camera);
		// The step is 0.00005 per unit of delta time, so a delta of 16 adds 0.0008.
		waterOffset += 0.00005f * GameUtil.getDeltaTime();
		// Folding only at 2 keeps the value in [0,2). For example, 2.0003 becomes 0.0003, a drop
		// of exactly 2 in texture coordinates.
		if (waterOffset >= 2.0f) waterOffset = waterOffset % 1.0f;
		GLES20.glUniform1f(offsetLocation, waterOffset);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_MaskTexture");
		// Each sampler gets its unit number right after its lookup, so the mask, land and water
		// textures must be bound on units 0, 1 and 2 when drawing.
		GLES20.glUniform1i(handles.secondTextureHandle, 0);
		handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glUniform1i(handles.textureHandle, 1);
		handles.thirdTextureHandle = GLES20.glGetUniformLocation(program, "u_WaterTexture");
		GLES20.glUniform1i(handles.thirdTextureHandle, 2);
		handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		offsetLocation = GLES20.glGetUniformLocation(program, "u_Offset");
	}
}
