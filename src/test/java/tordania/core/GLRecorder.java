/*
 * GLES20, GLES10, ETC1 and GLUtils calls are routed to these shadows, which share static maps and
 * counters across all four. Each create or generate call draws a number from one growing counter.
 * Shader text is kept until it is attached to a program. Bind calls track the current buffer and
 * texture, so later uploads are logged against the bound name. The state stays for the whole run.
 */
package tordania.core;

import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadows that stand for the GL driver: they hand out fresh names and record what the engine
 * sends (shader sources, looked-up names, sampler units, buffer and texture uploads), so tests can
 * assert on it. Use with @Config(shadows = {GLRecorder.GL.class, GLRecorder.GL10.class,
 * GLRecorder.Etc.class, GLRecorder.Utils.class}).
 */
public class GLRecorder {
	/**
	 * Every shader, program, buffer, texture and location name comes from this counter, so all are
	 * distinct and they only grow, the first being 1001.
	 */
	public static int nextName = 1000;
	/** program -> sources of its attached shaders, and name -> location looked up in it */
	public static final Map<Integer, StringBuilder> sources = new HashMap<Integer, StringBuilder>();
	/**
	 * Per program, each name looked up and the location it was given.
	 */
	public static final Map<Integer, Map<String, Integer>> locations = new HashMap<Integer, Map<String, Integer>>();
	/** location -> unit given by glUniform1i */
	public static final Map<Integer, Integer> uniform1i = new HashMap<Integer, Integer>();
	/** each buffer upload: buffer name, byte count */
	public static final List<int[]> bufferUploads = new ArrayList<int[]>();
	/** each texture upload: texture name, level, width, height */
	public static final List<int[]> textureUploads = new ArrayList<int[]>();
	/**
	 * Index count of each glDrawElements call, in call order.
	 */
	public static final List<Integer> drawCounts = new ArrayList<Integer>();
	/**
	 * Shader name to its source, held until glAttachShader copies it into the program's text.
	 */
	private static final Map<Integer, String> shaderSources = new HashMap<Integer, String>();
	/**
	 * The last bound names, used to attribute uploads; currentProgram is written by glUseProgram.
	 */
	private static int boundArray, boundElements, boundTexture, currentProgram;

	/**
	 * Empties only the upload and draw lists; names, sources, locations and sampler units remain.
	 */
	public static void clear() {
		bufferUploads.clear();
		textureUploads.clear();
		drawCounts.clear();
	}

	@Implements(GLES20.class)
	public static class GL {
		@Implementation protected static int glCreateShader(int type) { return ++nextName; }
		@Implementation protected static int glCreateProgram() { return ++nextName; }
		@Implementation protected static void glShaderSource(int shader, String source) { shaderSources.put(shader, source); }
		/**
		 * Attaching appends the shader's text, so a program with a vertex and a fragment shader
		 * holds both.
		 */
		@Implementation protected static void glAttachShader(int program, int shader) {
			if (!sources.containsKey(program)) sources.put(program, new StringBuilder());
			sources.get(program).append(shaderSources.get(shader));
		}
		/**
		 * Writes 1 for every queried parameter, so compile and link status always read as success.
		 */
		@Implementation protected static void glGetShaderiv(int s, int p, int[] params, int o) { params[o] = 1; }
		@Implementation protected static void glGetProgramiv(int s, int p, int[] params, int o) { params[o] = 1; }
		@Implementation protected static void glUseProgram(int program) { currentProgram = program; }
		@Implementation protected static int glGetUniformLocation(int program, String name) { return locate(program, name); }
		@Implementation protected static int glGetAttribLocation(int program, String name) { return locate(program, name); }
		@Implementation protected static void glUniform1i(int location, int x) { uniform1i.put(location, x); }
		@Implementation protected static void glGenBuffers(int n, int[] names, int o) { for (int i = 0; i < n; i++) names[o + i] = ++nextName; }
		@Implementation protected static void glGenTextures(int n, int[] names, int o) { for (int i = 0; i < n; i++) names[o + i] = ++nextName; }
		@Implementation protected static void glBindTexture(int target, int texture) { boundTexture = texture; }
		/**
		 * Any target other than GL_ARRAY_BUFFER is recorded as the element buffer.
		 */
		@Implementation protected static void glBindBuffer(int target, int buffer) {
			if (target == GLES20.GL_ARRAY_BUFFER) boundArray = buffer; else boundElements = buffer;
		}
		/**
		 * Logs the buffer bound to that target and the byte count; the data is not read.
		 */
		@Implementation protected static void glBufferData(int target, int size, Buffer data, int usage) {
			bufferUploads.add(new int[] { target == GLES20.GL_ARRAY_BUFFER ? boundArray : boundElements, size });
		}
		@Implementation protected static void glTexImage2D(int t, int level, int f, int w, int h, int b, int f2, int type, Buffer data) {
			textureUploads.add(new int[] { boundTexture, level, w, h });
		}
		@Implementation protected static void glDrawElements(int mode, int count, int type, int offset) { drawCounts.add(count); }
		@Implementation protected static void glDrawElements(int mode, int count, int type, Buffer indices) { drawCounts.add(count); }
	}

	@Implements(GLES10.class)
	public static class GL10 {
		/**
		 * GLES10 uploads are logged in the same list and the same shape as the GLES20 ones.
		 */
		@Implementation protected static void glTexImage2D(int t, int level, int f, int w, int h, int b, int f2, int type, Buffer data) {
			textureUploads.add(new int[] { boundTexture, level, w, h });
		}
	}

	/** Reads the PKM header as the ETC1 library does; the image data itself is not decoded. */
	@Implements(ETC1.class)
	public static class Etc {
		/**
		 * Accepts a header by two of its bytes only.
		 */
		@Implementation protected static boolean isValid(Buffer header) { return ((ByteBuffer) header).get(0) == 'P' && ((ByteBuffer) header).get(3) == ' '; }
		@Implementation protected static int getWidth(Buffer header) { return bigEndian(header, 12); }
		@Implementation protected static int getHeight(Buffer header) { return bigEndian(header, 14); }
		/**
		 * Eight bytes per 4 by 4 block, with partial blocks rounded up: 5 by 4 gives 2 × 1 × 8 =
		 * 16.
		 */
		@Implementation protected static int getEncodedDataSize(int w, int h) { return ((w + 3) / 4) * ((h + 3) / 4) * 8; }
		/**
		 * Does nothing, so the output buffer keeps whatever it held.
		 */
		@Implementation protected static void decodeImage(Buffer in, Buffer out, int w, int h, int pixelSize, int stride) { }
	}

	@Implements(GLUtils.class)
	public static class Utils {
		/**
		 * A bitmap upload is logged with the bitmap's own width and height.
		 */
		@Implementation protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			textureUploads.add(new int[] { boundTexture, level, bitmap.getWidth(), bitmap.getHeight() });
		}
	}

	/**
	 * Reads two bytes as an unsigned big-endian number: 0x01, 0x00 gives 256.
	 */
	private static int bigEndian(Buffer header, int at) {
		return ((((ByteBuffer) header).get(at) & 0xff) << 8) | (((ByteBuffer) header).get(at + 1) & 0xff);
	}

	/**
	 * The first lookup of a name in a program gets a fresh number; later lookups of that name
	 * return the same one, so handles cached by the engine match the recorded map.
	 */
	private static int locate(int program, String name) {
		if (!locations.containsKey(program)) locations.put(program, new HashMap<String, Integer>());
		if (!locations.get(program).containsKey(name)) locations.get(program).put(name, ++nextName);
		return locations.get(program).get(name);
	}

	/** Texture uploads made to one texture name. */
	public static List<int[]> uploadsOf(int texture) {
		List<int[]> result = new ArrayList<int[]>();
		for (int[] u : textureUploads) if (u[0] == texture) result.add(u);
		return result;
	}
}
