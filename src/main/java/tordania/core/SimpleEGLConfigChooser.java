/*
 * Fixes the ComponentSizeChooser sizes at 5, 6, 5, 0 and 0, with 16 or 0 depending on
 * withDepthBuffer.
 */
package tordania.core;

/**
 * An RGB565 configuration, with a 16-bit depth buffer when asked for.
 */
class SimpleEGLConfigChooser extends ComponentSizeChooser {
	public SimpleEGLConfigChooser(FenixSurfaceView view, boolean withDepthBuffer) {
		super(view, 5, 6, 5, 0, withDepthBuffer ? 16 : 0, 0);
	}
}
