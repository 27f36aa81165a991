package tordania.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.shader2.ShaderHandles;
import tordania.transform.Transform;

/**
 * Base for GLSL programs: subclasses fill the sources and attribute names in defineSources, then
 * compile() builds them once per GL context id.
 */
public class ShaderProgram {

	protected int program;
	protected int vertexShader;
	protected int fragmentShader;
	protected String[] attributeNames;
	protected String vertexSource;
	protected String fragmentSource;
	protected boolean transparent;
	protected boolean lit;
	protected boolean textured;
	protected String shaderName = "ShaderParent";

	protected int contextId = -1;
	protected boolean compiled = false;

	/**
	 * Scratch buffer reused by every matrix upload, so one instance must not be drawn from two
	 * threads at once.
	 */
	protected float[] mvpMatrix = new float[16];

	/** Copy of the model-view matrix used as the multiply input while mvpMatrix is written. */
	private final float[] modelViewCopy = new float[16];

	protected ShaderHandles handles = new ShaderHandles();

	/**
	 * Links a vertex shader and a fragment shader together into an OpenGL
	 * program.
	 * 
	 * @param vertexShaderHandle
	 *            an OpenGL vertex shader object ID.
	 * @param fragmentShaderHandle
	 *            an OpenGL fragment shader object ID
	 * @param attributes
	 *            Attributes to bind in the program
	 * @return an OpenGL program object ID
	 * @throws RuntimeException
	 *             if the program could not be created or linked
	 */
	protected int linkProgram(final int vertexShaderHandle,
			final int fragmentShaderHandle, final String[] attributes) {
		// Create a new program
		int programHandle = GLES20.glCreateProgram();

		if (programHandle != 0) {
			// Bind the vertex shader to the program.
			GLES20.glAttachShader(programHandle, vertexShaderHandle);

			// Bind the fragment shader to the program.
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);

			if (attributes != null) {
				// The array index becomes the attribute location, so a mesh must feed attributes
				// in this same order; binding only takes effect at the link below.
				final int size = attributes.length;
				for (int i = 0; i < size; i++) {
					GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
				}
			}

			// Link the two shaders together into a program.
			GLES20.glLinkProgram(programHandle);

			// Get the link status.
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS,
					linkStatus, 0);

			// If the link failed, delete the program.
			if (linkStatus[0] == 0) {
				Log.v("AdvancedMaterial",
						"Error compiling program: "
								+ GLES20.glGetProgramInfoLog(programHandle));

				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}

		// Covers both a failed glCreateProgram and a failed link, so callers never get a zero
		// handle back.
		if (programHandle == 0) {
			throw new RuntimeException("Error creating program.");
		}

		return programHandle;
	}

	/**
	 * Compiles a shader
	 * 
	 * @param shaderType
	 *            specifies the type of shader (GL_VERTEX_SHADER or
	 *            GL_FRAGMENT_SHADER).
	 * @param shaderText
	 *            shader code
	 * @return shader ID
	 */
	protected int compileShader(final int shaderType, final String shaderText) {
		// Create the shader object.
		int shaderHandle = GLES20.glCreateShader(shaderType);

		// Stays empty when glCreateShader itself returns 0, so the thrown message then has no
		// driver log.
		String log = "";

		if (shaderHandle != 0) {
			// Pass in the shader source.
			GLES20.glShaderSource(shaderHandle, shaderText);

			// Compile the shader.
			GLES20.glCompileShader(shaderHandle);

			// Get the compilation status.
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS,
					compileStatus, 0);

			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) {

				log = new AndroidGL20()
						.glGetShaderInfoLog(shaderHandle);
				Log.v("ShaderParent", "Compile error: " + log);

				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}

		// The flag is cleared before throwing, so after a failed vertex or fragment compile
		// isCompiled() reports false even if an earlier shader succeeded.
		if (shaderHandle == 0) {
			compiled = false;
			ErrorFile.logger.log("Error creating shader " + shaderName + ": "
					+ log);
			throw new RuntimeException("Error creating shader " + shaderName
					+ ": " + log);
		}
		compiled = true;
		return shaderHandle;
	}

	/**
	 * Define shader strings
	 */
	protected void defineSources() {

	}

	/**
	 * Applies transformation into a mvp matrix handle
	 * 
	 * @param transform
	 *            object transform [null if no need]
	 * @param cam
	 *            camera
	 */
	protected void applyTransform(Transform transform, Camera cam) {
		// A null transform means the object sits at the origin, so the view matrix alone stands in
		// for model-view.
		if (transform == null)
			System.arraycopy(cam.getViewMatrix(), 0, mvpMatrix, 0, 16);
		else
			Matrix.multiplyMM(mvpMatrix, 0, cam.getViewMatrix(), 0,
					transform.getMatrix(), 0);

		// multiplyMM reads a copy of mvpMatrix and writes mvpMatrix here; the result order is
		// projection * view * model, matching u_MVPMatrix * position in the shaders.
		System.arraycopy(mvpMatrix, 0, modelViewCopy, 0, 16);
		Matrix.multiplyMM(mvpMatrix, 0, PerspectiveCamera.getProjection(), 0,
				modelViewCopy, 0);
		GLES20.glUniformMatrix4fv(handles.mvpMatrixLocation, 1, false,
				mvpMatrix, 0);
	}

	/**
	 * Render an object
	 * 
	 * @param transform
	 *            model transform
	 * @param cam
	 *            camera
	 * @param light
	 *            active light
	 */
	public void render(Transform transform, Camera cam, Light light) {

	}

	/**
	 * How shader variables match mesh vertex attributes
	 */
	public void bindLocations() {

	}

	/**
	 * Uploads the model matrix and the MVP matrix
	 */
	protected void applyMatricesWithView(Transform transform, Camera cam) {
		// The identity matrix stands in for a missing model transform so the shader always gets a
		// valid u_ModelMatrix.
		if (transform == null) {
			GLES20.glUniformMatrix4fv(handles.modelMatrixLocation, 1, false,
					GameUtil.getIdentityMatrix(), 0);
			System.arraycopy(cam.getViewMatrix(), 0, mvpMatrix, 0, 16);
		} else {
			GLES20.glUniformMatrix4fv(handles.modelMatrixLocation, 1, false,
					transform.getMatrix(), 0);
			Matrix.multiplyMM(mvpMatrix, 0, cam.getViewMatrix(), 0,
					transform.getMatrix(), 0);
		}

		System.arraycopy(mvpMatrix, 0, modelViewCopy, 0, 16);
		Matrix.multiplyMM(mvpMatrix, 0, PerspectiveCamera.getProjection(), 0,
				modelViewCopy, 0);
		GLES20.glUniformMatrix4fv(handles.mvpMatrixLocation, 1, false,
				mvpMatrix, 0);
	}

	/**
	 * Compile shader if context is new
	 */
	public void compile() {
		// A changed context id means the old GL objects are gone, so everything is rebuilt; on a
		// throw contextId is left unchanged and the next call retries.
		if (contextId != ContextManager.getResetCount()) {
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentSource);
			// Linking uses the attribute order from defineSources, so subclasses must set
			// attributeNames before this runs.
			program = linkProgram(vertexShader, fragmentShader, attributeNames);

			contextId = ContextManager.getResetCount();
			Log.v("shader", "shader compiled successfully");
		}
	}

	/**
	 * Uploads the model-view matrix and the MVP matrix
	 */
	protected void applyMatricesWithNormal(Transform transform, Camera cam) {
		if (transform == null)
			System.arraycopy(cam.getViewMatrix(), 0, mvpMatrix, 0, 16);
		else
			Matrix.multiplyMM(mvpMatrix, 0, cam.getViewMatrix(), 0,
					transform.getMatrix(), 0);
		// The model-view matrix is uploaded before projection is folded in, since the same buffer
		// is then overwritten with the full MVP.
		GLES20.glUniformMatrix4fv(handles.modelViewHandle, 1, false,
				mvpMatrix, 0);

		System.arraycopy(mvpMatrix, 0, modelViewCopy, 0, 16);
		Matrix.multiplyMM(mvpMatrix, 0, PerspectiveCamera.getProjection(), 0,
				modelViewCopy, 0);
		GLES20.glUniformMatrix4fv(handles.mvpMatrixLocation, 1, false,
				mvpMatrix, 0);
	}

	/**
	 * Getters
	 */
	public boolean isTransparent() {
		return transparent;
	}

	public boolean isLit() {
		return lit;
	}

	public boolean isTextured() {
		return textured;
	}

	public boolean isCompiled() {
		return compiled;
	}

	public int getProgram() {
		return program;
	}

	public ShaderHandles getHandles() {
		return handles;
	}

}
