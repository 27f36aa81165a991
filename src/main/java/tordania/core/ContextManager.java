/*
 * Sets up and tracks the shared render state used from the GL callbacks. The constructor makes
 * sure AppContext holds the model catalog, material manager, object registry and shader manager,
 * creating each only when it is absent. On first creation of the shader manager it also registers
 * the shaders under the names scenes look up. Static flags record context resets, whether drawing
 * is allowed and whether buffer bindings need clearing, so every instance sees the same values.
 * After a context loss, onContextReset and then onSurfaceCreated bring the shaders back, while
 * onSizeChanged sets up the camera and window ratio.
 */
package tordania.core;

import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.camera.PerspectiveCamera;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.g.mesh.QuadMesh;
import tordania.material.MaterialManager;
import tordania.math.FpsCounter;
import tordania.board.layout.ObjectRegistry;
import tordania.shader.AlphaShader;
import tordania.shader.AlphaTextureShader;
import tordania.shader.ArrowShader;
import tordania.shader.EtcAlphaShader;
import tordania.shader.FogProgram;
import tordania.shader.KeaLandsShader;
import tordania.shader.LandsPickShader;
import tordania.shader.MaskBlendBufferShader;
import tordania.shader.MaskBlendShader;
import tordania.shader.PerPixelTexturedShaderNoLight;
import tordania.shader.PaletteAnimShader;
import tordania.shader.PointSpriteProgram;
import tordania.shader.RippleShader;
import tordania.shader.SmokeParticle2dShader;
import tordania.shader.SmokeParticle3dShader;
import tordania.shader.SpreadModel;
import tordania.shader.WaterLandsShader;
import tordania.shader.WaterShader;
import tordania.shader2.ShaderManager;
import tordania.shader2.ShaderType;

public class ContextManager {	
	public AndroidGL20 gl;
	private static int drawCount = 0, sizeChangeCount = 0;
	private static boolean canDraw = true;
	private static boolean buffersDirty = true;
	private FpsCounter renderer;
	private static boolean renderEnabled = true;
	public static boolean initialized = false;
	private static float windowRatio = 1.0f;
		
	public ContextManager() {
		Log.v("FenixRenderer", "constructor called");
		try {
			// If the wrapper cannot be built, the error is logged and gl stays null, and that null
			// is what onRender callers receive.
			gl = new AndroidGL20();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.logException(e);
			gl = null;
		}
		
		// Each registry is created only when missing, so a second ContextManager reuses the data
		// of the first.
		if(AppContext.getModels() == null) {
			AppContext.setModels(new SpriteCatalog());
		}
		
		if(AppContext.getTextures() == null) {
			AppContext.setTextures(new MaterialManager());
		}
		
		if(AppContext.getFrameHandler() == null) {
			AppContext.setFrameHandler(new ObjectRegistry());
		}
		
		// Registration happens only together with a new shader manager. If one already exists,
		// none of these names are added again.
		if(AppContext.getShaders() == null) {
			AppContext.setShaders(new ShaderManager());
			AppContext.getShaders().ensureShader(ShaderType.PerPixelTexturedShaderNoLight);
			AppContext.getShaders().ensureShader(ShaderType.PerVertexColoredShaderNoLight);		
			AppContext.getShaders().registerShader("etcalpha", new EtcAlphaShader());
			AppContext.getShaders().registerShader("etcfa", new AlphaTextureShader(true));
			AppContext.getShaders().registerShader("etcfaf", new AlphaTextureShader(false));
			AppContext.getShaders().registerShader("fa", new AlphaShader((byte) 2));
			AppContext.getShaders().registerShader("faone", new AlphaShader((byte) 0));
			AppContext.getShaders().registerShader("faf", new AlphaShader((byte) 3));
			AppContext.getShaders().registerShader("fafone", new AlphaShader((byte) 1));
			AppContext.getShaders().registerShader("smoke2d", new SmokeParticle2dShader());
			AppContext.getShaders().registerShader("landspick", new LandsPickShader()); 
			AppContext.getShaders().registerShader("kealands", new KeaLandsShader()); 
			AppContext.getShaders().registerShader("waterfog", new PointSpriteProgram());
			AppContext.getShaders().registerShader("waterstone", new SpreadModel());
			AppContext.getShaders().registerShader("awind", new RippleShader());
			AppContext.getShaders().registerShader("fog2d", new FogProgram());
			AppContext.getShaders().registerShader("waterlands" , new WaterLandsShader()); 
			AppContext.getShaders().registerShader("watercastle", new WaterShader()); 
			// The host arrays are dropped, so only the filled uv buffer passed to the mask shader
			// as its mask coordinates stays referenced. The two grids differ only in their third
			// and fourth arguments, the uv repeat.
			final QuadMesh grid = new QuadMesh(30.0f, 30.0f, 1.0f, 1.0f, null, false, true);
			grid.getFlags().clearHostCopies();
			grid.getFlags().indices.data = null;
			grid.getFlags().texCoords.data = null;			
			AppContext.getShaders().registerShader("maskworld", new MaskBlendBufferShader(grid.getFlags().texCoords.buffer));	
			final QuadMesh grid2 = new QuadMesh(30.0f, 30.0f, 3.0f, 3.0f, null, false, true);
			grid2.getFlags().clearHostCopies();
			grid2.getFlags().indices.data = null;
			grid2.getFlags().texCoords.data = null;			
			AppContext.getShaders().registerShader("maskhunt", new MaskBlendShader(grid2.getFlags().texCoords.buffer));
			AppContext.getShaders().registerShader("worldarmyarrow", new ArrowShader());	
			AppContext.getShaders().registerShader("palette", new PaletteAnimShader()); 
			// Names the scenes ask for: the castle waves flow like the waterfall stream, the smoke
			// emitters draw through the 3D smoke shader and the world map polarity layers are
			// plain textured.
			AppContext.getShaders().registerShader("keawaves", new KeaLandsShader());
			AppContext.getShaders().registerShader("smokeparticles", new SmokeParticle3dShader());
			AppContext.getShaders().registerShader("WorldMapBuildingsPolarityBack", new PerPixelTexturedShaderNoLight());
			AppContext.getShaders().registerShader("WorldMapBuildingsPolarityFront", new PerPixelTexturedShaderNoLight());
			
		}		 
		renderer = new FpsCounter();
	}
	
	public static void unbindBuffers() {
		// The unbind happens once per reset. onContextReset sets buffersDirty, the first call here
		// binds 0 to both targets and clears the flag, and later calls do nothing.
		if(buffersDirty) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);	
			buffersDirty = false;
		}
	}
	
	public static void onContextReset() {
		// drawCount counts resets, not frames, and it is the value getResetCount returns.
		drawCount++;
		// A reset also lifts an earlier disableDrawing and asks the material and shader managers
		// to clear and reset their state.
		canDraw = true;
		buffersDirty = true;
		AppContext.getTextures().clearUsed();
		AppContext.getShaders().reset();
	}
	
	public static boolean isReady() {
		return canDraw;
	}
	
	public static void disableDrawing() {
		canDraw = false;
	}
	
	public static int getResetCount() {
		return drawCount;
	}
	
	public static int getSizeChangeCount() {
		return sizeChangeCount;
	}
	
	public void drawFrame() {
		if(renderEnabled) {
			renderer.countFrame();
		}
	}
	
	public void loadModels(int width) {
		try {
			// A fixed one-second pause comes before parsing. An interrupt only prints its stack
			// trace, and loading goes on.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ErrorFile.logger.logMessage("Parsing models.");
		// The scale is set from the width before loadAll runs, so the models load with it.
		MaterialManager.updateScale(width);
		AppContext.getModels().loadAll();
    }
	
	public void onSizeChanged(int width, int height) {
		Log.i("Scene", "surface changed " + width + " " + height);
		PerspectiveCamera.setViewport(width,height);
		PerspectiveCamera.setupPerspective();
		// The float cast keeps the fraction: 1280 by 720 gives 1.777..., where integer division
		// would give 1.
		windowRatio = (float) width / height;
		sizeChangeCount++;
	}
	
	/**
	 * Width over height of the surface at the last size change.
	 */
	public static float getWindowRatio() {
		return windowRatio;
	}
	
	/**
	 * Runs at the end of every frame (the browser's onStop): deletes the GL buffers and textures
	 * that finalizers queued since the last frame, on the GL thread that owns them.
	 */
	public void destroy() {
		GlBufferUtil.deleteQueued();
	}
	
	public void onSurfaceCreated() {
		try {
	    	// Clear color, front face and cull face are set before the shaders reload. An
	    	// exception anywhere in this block is logged and not rethrown.
	    	GLES20.glClearColor(0, 1, 1, 1);
	    	GLES20.glFrontFace(GLES20.GL_CCW);
	    	GLES20.glCullFace(GLES20.GL_BACK);
	    	Log2.logError(getClass(), "onSurfaceCreated");
			AppContext.getShaders().reloadAll();			
		} catch (Exception e) {
			ErrorFile.logger.logException(e);
			e.printStackTrace();
		}
		// initialized becomes true even when the reload threw.
		initialized = true;
	}
}
