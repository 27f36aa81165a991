/*
 * Tells callers whether fixed-function GL is available; the answer is always false.
 */
package tordania.shader;

/**
 * What the GL in use offers. The engine draws through OpenGL ES 2.0 shaders only.
 */
public class GLCapabilities {

	/**
	 * OpenGL ES 2.0 has no fixed-function pipeline.
	 */
	public static boolean fixedPipeline() {
		return false;
	}
}
