/*
 * Keeps shader programs in one table keyed by integer id and makes one of them active for GL
 * drawing. ensureShader creates built-in shaders lazily under their ShaderType id, while
 * registerShader adds custom programs under fresh ids that can also be found by name. useShader
 * compiles and binds the chosen program and records it as active, and reloadAll recompiles all of
 * them. shaders is read and written only under lock.
 */
package tordania.shader2;

import Platform.Browser.C_Canvas;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.SparseArray;

import errorlog.ErrorFile;

import tordania.shader.BumpLightingProgram;
import tordania.shader.CubeMapLightingShader;
import tordania.shader.LightingShader;
import tordania.shader.PerPixelTexturedColoredShader;
import tordania.shader.PerPixelTexturedShaderNoLight;
import tordania.shader.PerVertexColoredShaderNoLight;
import tordania.shader.PerVertexTexturedShader;
import tordania.shader.PointShader;
import tordania.shader.RippleShader2;
import tordania.shader.ShaderProgram;
import tordania.shader.SkinnedShader;
import tordania.shader.WaterProgram;

import java.util.HashMap;

public class ShaderManager {
	private int activeShader;
	private int nextShaderId = 50;
	private SparseArray shaders = new SparseArray();
	private HashMap idsByName = new HashMap();
	private Object lock = new Object();

	public int getActiveShader() {
		return activeShader;
	}

	public synchronized int ensureShader(ShaderType type) {
		synchronized (lock) {
			// Each type's program is created once; later calls just return the id.
			if (shaders.indexOfKey(type.getId()) < 0) {
				ShaderProgram shader = null;
				switch (type) {
				case PerPixelTexturedShader:
					shader = new LightingShader();
					break;
				case PerPixelTexturedColoredShader:
					shader = new PerPixelTexturedColoredShader();
					break;
				case PerVertexColoredShaderNoLight:
					shader = new PerVertexColoredShaderNoLight();
					break;
				case PerPixelTexturedShaderNoLight:
					shader = new PerPixelTexturedShaderNoLight();
					break;
				case SkeletonTexturedShader:
					shader = new SkinnedShader();
					break;
				case PointShader:
					shader = new PointShader();
					break;
				case CubemapShader:
					shader = new CubeMapLightingShader();
					break;
				case WaterShader:
					shader = new RippleShader2();
					break;
				case WaterShaderLighted:
					shader = new WaterProgram();
					break;
				case BumpmapShader:
					shader = new BumpLightingProgram();
					break;
				case PerVertexTexturedShader:
					shader = new PerVertexTexturedShader();
					break;
				// Unmapped types are answered with PerPixelTexturedShaderNoLight, which is ensured
				// here so its id is stored before it is returned.
				default:
					Log.v("ShaderManager", "not found shader " + type
							+ ". Using default PerPixelTexturedShader");
					// The fallback's id is returned, not the requested type's, and the unmapped
					// type is never stored, so it is logged again on each call.
					return ensureShader(ShaderType.PerPixelTexturedShaderNoLight);
				}
				shaders.put(type.getId(), shader);
			}
		}
		return type.getId();
	}

	public int registerShader(String string, ShaderProgram program) {
		synchronized (lock) {
			// Pre-increment, so the first registered program gets 51. Registering the same name
			// again gives a new id and leaves the old program in shaders.
			nextShaderId++;
			idsByName.put(string, nextShaderId);
			shaders.put(nextShaderId, program);
			return nextShaderId;
		}
	}

	public ShaderProgram getShader(int i) {
		synchronized (lock) {
			if (shaders.indexOfKey(i) < 0) {
				throw new RuntimeException("Shader " + i + " is not created yet.");
			} else {
				ShaderProgram r = (ShaderProgram) shaders.get(i);
				return r;
			}
		}
	}

	public ShaderProgram getShaderByName(String s) {
		int shader;
		// An unknown name makes get return null, and the unboxing throws a NullPointerException;
		// getShaderId returns -1 instead.
		shader = (Integer) idsByName.get(s);
		return getShader(shader);
	}

	public int getShaderId(String s) {
		if (idsByName.containsKey(s)) {
			return (Integer) idsByName.get(s);
		}
		return -1;
	}

	public ShaderProgram getShaderByType(ShaderType type) {
		return getShader(type.getId());
	}

	public void reset() {
		// Only the recorded id changes; the GL program in use is left as it is.
		activeShader = ShaderType.None.getId();
	}

	public boolean useShader(int shaderId) {
		synchronized (lock) {
			boolean result = false;
			// An unknown id is logged to ErrorFile and to the Android log, and the method returns
			// false without changing activeShader.
			if (shaders.indexOfKey(shaderId) < 0) {
				ErrorFile.logger.log(new IllegalArgumentException("shader " + shaderId + " not found"));
				Log.e("ShaderManager", "shader not found");
				return false;
			}
			ShaderProgram shader = (ShaderProgram) shaders.get(shaderId);
			// compile runs on every call before glUseProgram, and bindLocations follows the bind.
			// The result reports isCompiled, but activeShader is set either way.
			shader.compile();
			GLES20.glUseProgram(shader.getProgram());
			((ShaderProgram) shaders.get(shaderId)).bindLocations();
			activeShader = shaderId;
			result = shader.isCompiled();
			return result;
		}
	}

	public void reloadAll() {
		try {
			synchronized (lock) {
				if (shaders.size() == 0) {
					Log.v("ShaderManager", "No shaders created");
					return;
				}
				// Rendering switches to on-demand while programs recompile and back to continuous
				// afterward. The catch restores continuous mode as well, so a failed compile does
				// not leave the view waiting for render requests.
				if (C_Canvas.instance != null) {
					C_Canvas.instance.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				}
				for (int i = 0; i < shaders.size(); i++) {
					int key = shaders.keyAt(i);
					((ShaderProgram) shaders.get(key)).compile();
				}
				if (C_Canvas.instance != null) {
					C_Canvas.instance.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				}
			}
		} catch (Exception e) {
			if (C_Canvas.instance != null) {
				C_Canvas.instance.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
		}
	}

	public boolean useShaderByType(ShaderType type) {
		synchronized (lock) {
			return useShader(type.getId());
		}
	}
}
