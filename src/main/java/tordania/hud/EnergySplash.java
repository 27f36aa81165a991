package tordania.hud;

import tordania.core.AppContext;
import tordania.effect2.FrameAnimation;
import tordania.g.mesh.QuadMesh;

/**
 * One single Quad animated through the energy splash frames.
 */
public class EnergySplash extends QuadMesh {
	/**
	 * One frame-handle array per skin, shared by all splashes; only skins 0 and 1 fit.
	 */
	private static int[][] frameCache;
	private int skin = 0;
	private float pulseSize = 65;
	private byte variant;
	
	public EnergySplash() {
		this((byte)103);
	}
	
	public EnergySplash( byte v ) {
		super(1,1,1,1,false);
		mesh.depthTestEnabled = false;
		variant = v;
		// Variant 103 gives skin 0 (blue), 104 gives skin 1 (red); other values index outside
		// frameCache.
		skin = variant - 103;
		if (frameCache == null)
			frameCache = new int[2][];
		if (frameCache[skin] == null) {
			frameCache[skin]  = new int[12];
			String texBaseName = "energysplash";
			if ( skin == 0 )
				texBaseName += "blue";
			else if ( skin == 1 )
				texBaseName += "red";
			// Texture names run from 1 to 12 and are stored at indexes 0 to 11.
			for (int c = 1; c < 13; c++)
				frameCache[skin][c-1] = AppContext.getTextures().getOrCreateId(texBaseName + c);
		}
		renderListener = new FrameAnimation(frameCache[skin], pulseSize, state );
	}
	
	@Override
	public void update() {
		super.update();
		// Loads the shared frame textures, which are also used by every other splash with the
		// same skin.
		for (int c = 0; c < frameCache[skin].length; c++)
			AppContext.getTextures().loadMaterial(frameCache[skin][c]);
	}
}
