/*
 * Textured shader whose fragment stage scales the sampled texel by a per-draw alpha modifier,
 * using one of four blend modes. The constructor stores the mode before it builds the GLSL text,
 * because the fragment source is assembled from it. bindLocations reads the linked program, so
 * compile must run first. render takes the modifier from the light's intensity and sets the
 * matching GL blend function.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Textured shader with an alpha modifier
 */

public class AlphaShader extends ShaderProgram {

	/**
	 * Fixed at construction. Modes 0 and 1 scale the whole color, so render blends with GL_ONE.
	 * Modes 2 and 3 scale only alpha, so render blends with GL_SRC_ALPHA.
	 */
	private final byte blendMode;
	private int alphaModifierLocation;

	/**
	 * Creates an alpha shader for the given blend mode
	 */
	public AlphaShader(byte _blendMode) {
		// Assigned before defineSources, because the switch there reads it to finish the fragment
		// source.
		blendMode = _blendMode;

		shaderName = getClass().getSimpleName();

		defineSources();

		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		// linkProgram binds these by array index, so a_Position gets location 0 and
		// a_TexCoordinate gets location 1.
		attributeNames = new String[] { "a_Position", "a_TexCoordinate" };

		vertexSource = "uniform mat4 u_MVPMatrix;   \t\t\n" +
				"attribute vec4 a_Position;  \t\t\n" +
				"attribute vec2 a_TexCoordinate; \t\n" +
				"varying vec2 v_TexCoordinate;\t\n" +
				"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n"
				+ "    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n"
				+ "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";


		fragmentSource = "precision mediump float;  \t\n" +
				"uniform sampler2D u_Texture;\t\n" +
				"uniform float u_AlphaModifier;\n" +
				"varying vec2 v_TexCoordinate;\n"
				+ "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate);\t\t\t\t\n";

		// Apply texel modifier according to blend type
		switch (blendMode) {
		case 0:
			fragmentSource += "gl_FragColor *= u_AlphaModifier;}";
			break;
		// Example for mode 1 with a modifier of 0.25 on an opaque texel: color and alpha both
		// become 0.75 of the texel. With GL_ONE and GL_ONE_MINUS_SRC_ALPHA, the pixel is then 0.75
		// of the texel plus 0.25 of what was behind it.
		case 1:
			fragmentSource += "gl_FragColor *= 1.0 - u_AlphaModifier;}";
			break;
		case 2:
			fragmentSource += "gl_FragColor.a *= u_AlphaModifier;}";
			break;
		case 3:
			fragmentSource += "gl_FragColor.a *= 1.0 - u_AlphaModifier;}";
			break;
		}

	}

	/**
	 * The light must be a DirectionalLight, or the cast throws; its intensity is passed straight
	 * through as u_AlphaModifier.
	 */
	@Override
	public void render(Transform transform, Camera cam, Light light) {

		applyTransform(transform, cam);

		// Pass alpha modifier (stored in light intensity)
		GLES20.glUniform1f(alphaModifierLocation,
				((DirectionalLight) light).intensity);

		// Set blend function accordingly
		if (blendMode != 0 && blendMode != 1)
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA);
		else
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Attributes/uniforms
	 */
	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program,
				"u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program,
				"a_Position");
		handles.textureHandle = GLES20.glGetUniformLocation(program,
				"u_Texture");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program,
				"a_TexCoordinate");

		alphaModifierLocation = GLES20.glGetUniformLocation(program,
				"u_AlphaModifier");
	}

}
