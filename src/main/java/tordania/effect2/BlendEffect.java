package tordania.effect2;

import android.opengl.GLES20;

import tordania.core.AppContext;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.transform.Transform;

public class BlendEffect implements Motion {

	// --- fields ---
	// mutable fields describing the state handled by this class
	private float strength = 1.0F;
	private QuadMesh layer;
	private PathMotion inner;
	private VelocityMotion overlay;
	private DirectionalLight blend;
	private final boolean reverse;
	
	// Attaches a blend-oriented decorator around the underlying effect and animation motion.
	public BlendEffect(QuadMesh quad, PathMotion channel, VelocityMotion source, DirectionalLight blend, boolean flag)
	{
		this.layer = quad;
	    this.inner = channel;
	    this.overlay = source;
	    this.blend = blend;
	    this.reverse = flag;
	}
	
	// changes the strength used to scale the light intensity
	public void setStrength(float value)
	{
		this.strength = value;
	}

	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return false;
	}

	// sets the light intensity from the layer's x position, then applies the inner motions
	@Override
	public boolean apply(Transform transform) {
		// 770/771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA: standard alpha blending.
		GLES20.glBlendFunc(770, 771);
	    // Light is only set while the path runs in the chosen direction; reverse swaps which
	    // direction counts.
	    if (((this.inner.getNextIndex() == 1) && (!this.reverse)) || ((this.inner.getNextIndex() == 0) && (this.reverse)))
	    {
	      AppContext.getTextures().getMaterial(this.layer.getMaterial().getTextureHandle()).setBatching(true);
	      float axis = this.layer.getTransform().getPosition(Axis.X);
	      // Intensity rises from zero at X = -4 and falls to zero at X = 6.3, full strength
	      // between -3 and 5.3.
	      if (axis - 1.0F <= -4.0F) {
	        this.blend.intensity = this.strength * (axis - -4.0F);
	      } else if (axis + 1.0F >= 6.3F) {
	        this.blend.intensity = this.strength * (6.3F - axis);
	      } else {
	        this.blend.intensity = this.strength * 1.0F;
	      }
	    }
	    else
	    {
	      AppContext.getTextures().getMaterial(this.layer.getMaterial().getTextureHandle()).setBatching(false);
	    }
	    this.inner.apply(transform);
	    if (this.overlay != null) {
	      this.overlay.apply(transform);
	    }
	    return false;
	}

}
