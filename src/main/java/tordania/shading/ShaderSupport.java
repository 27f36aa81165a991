/*
 * Reports lighting as always available; the answer is a constant with no state behind it.
 */
package tordania.shading;

/**
 * What the engine's shaders support.
 */
public class ShaderSupport {

	/**
	 * The ES 2.0 shaders light through the light passed to each draw, whose intensity they read.
	 */
	public static boolean isLightingEnabled() {
		return true;
	}
}
