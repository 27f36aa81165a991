/*
 * Offscreen render target built from a framebuffer, a 16-bit depth renderbuffer and a colour
 * texture padded to powers of two. allocate creates and sizes these objects, attachAndCheck binds
 * the framebuffer, attaches them and reports completeness, and unbind restores the default
 * framebuffer, so allocate must run before attachAndCheck. Each set of GL names is tagged with
 * TextRenderer.currentCycle(), and releaseGlResources hands names to the C_Canvas queue methods
 * only when that tag still matches. All GLES20 calls need a current GL context on the calling
 * thread.
 */
package graphics.texture;

import Platform.Browser.C_Canvas;
import Platform.Images.TextRenderer;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

public class TextureFrame extends TextureBase {
	int framebufferId;
	int renderbufferId;
	/**
	 * The size asked for, while w and h hold the padded size; 800 by 480 becomes 1024 by 512.
	 */
	public int requestedWidth;
	public int requestedHeight;
	boolean released = false;
	private boolean useDepth = true;
	private boolean premultiplied = false;
	

	/**
	 * -1 means no names are held under any cycle.
	 */
	int contextId = -1;
	
	private void releaseGlResources() {
		if (contextId != TextRenderer.currentCycle()) {
			// Not created in the current cycle; nothing to queue for deletion
		} else {
			
			C_Canvas.queueFramebufferDelete(framebufferId);
			C_Canvas.queueRenderbufferDelete(this.renderbufferId);
			C_Canvas.queueTextureDelete(t);
			// Resetting the tag keeps a later call, such as finalize after reallocation, from
			// queueing the same names twice.
			contextId  = -1;
		}
	}

	public void allocate (int screenWidth, int screenHeight) {
		allocate(screenWidth, screenHeight, true, false);
	}
	
	public void allocate (int screenWidth, int screenHeight, boolean hasDepth, boolean premultiplied) {
		allocate(screenWidth, screenHeight, hasDepth, premultiplied, false);
	}
	public void allocate (int screenWidth, int screenHeight, boolean hasDepth, boolean premultiplied, boolean hasAlpha) {
		
		this.useDepth = hasDepth ;
		this.premultiplied = premultiplied;
		
		requestedWidth = screenWidth;
		requestedHeight = screenHeight;
		
		w = nextPowerOfTwo(screenWidth);
		h = nextPowerOfTwo(screenHeight);
		
		// Releasing before generating new names lets an object be allocated again without keeping
		// its earlier objects from the same cycle.
		releaseGlResources();
		
		contextId = TextRenderer.currentCycle();
		
		int[] f = new int[1];
		int[] d = new int[1];
		int[] t1 = new int[1];
		
		GLES20.glGenFramebuffers(1, f, 0);
		GLES20.glGenRenderbuffers(1, d, 0);
		GLES20.glGenTextures(1, t1, 0);
		this.framebufferId = f[0];
		this.renderbufferId = d[0];
		this.t = t1[0];
		
		// The texture is left bound to GL_TEXTURE_2D after allocate returns; linear filtering
		// without mipmaps lets the single level be complete on its own.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t1[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
		
		
		CharBuffer ib = null;
		
		// hasAlpha selects RGBA with 4 bytes per texel, otherwise RGB565 with 2, so a 1024 by 512
		// texture needs 2,097,152 or 1,048,576 bytes; the direct buffer starts zero-filled, which
		// sets the initial contents.
		if (hasAlpha) {
			ib = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder()).asCharBuffer();	
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, /*format*/GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
		} else {
			ib = ByteBuffer.allocateDirect(w * h * 2).order(ByteOrder.nativeOrder()).asCharBuffer();	
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0, /*format*/GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, ib);
		}
		
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderbufferId);
		// Depth storage is allocated even when hasDepth is false; only the attachment in
		// attachAndCheck is skipped.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
		
	}
	
	public boolean attachAndCheck() {
		boolean success = false;
		// Reading the error first clears an earlier flag so the check after the attachments
		// reflects these calls.
		GLES20.glGetError();

		// Blending stays disabled after return.
		GLES20.glDisable(GLES20.GL_BLEND);
			
		// The framebuffer stays bound whether or not it is complete; unbind restores framebuffer
		// 0.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, t, 0);
		
		if (useDepth) {
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId);
		}
		
		
		{
			int er = GLES20.glGetError();
			if (er != 0) {
				Log.v("Found bug!", "00Background Load GLError: "+er);
			}
		}

	
		int s = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		
		if (s != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e("TextureFrame", "Framebuffer not complete: "+s);
			if (s == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
				Log.e("TextureFrame", "Framebuffer not complete: GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
			}
			if (s == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
				Log.e("TextureFrame", "Framebuffer not complete: GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
			}
			if (s == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
				Log.e("TextureFrame", "Framebuffer not complete: GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
			}
			if (s == 0x8CDD/*GL_FRAMEBUFFER_UNSUPPORTED*/) {
				Log.e("TextureFrame", "Framebuffer not complete: GL_FRAMEBUFFER_UNSUPPORTED");
			}
		} else {
			success = true;
		}
		return success;
	}
	
	public void unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	@Override
	public void finalize() {
		releaseGlResources();
	}
}
