/*
 * Defers deletion of GL texture and buffer handles. Any thread can add a handle to a concurrent
 * queue, and deleteQueued, called on the GL thread through ContextManager.destroy, empties both
 * queues.
 */
package tordania.core;

import android.opengl.GLES20;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GlBufferUtil {
	private static ConcurrentLinkedQueue pendingTextures = new ConcurrentLinkedQueue();
	private static ConcurrentLinkedQueue pendingBuffers = new ConcurrentLinkedQueue();
	
	public static void deleteQueued() {
		if(!pendingTextures.isEmpty()) {
			while(!pendingTextures.isEmpty()) {
				// Each handle is deleted with its own one-element GL call, and textures are
				// removed before buffers.
				GLES20.glDeleteTextures(1, new int[] {((Integer)pendingTextures.poll()).intValue()},0);
			}
		}
		if(!pendingBuffers.isEmpty()) {
			while(!pendingBuffers.isEmpty()) {
				GLES20.glDeleteBuffers(1, new int[] {((Integer)pendingBuffers.poll()).intValue()},0);
			}
		}
	}
	
	public static void queueTexture(final int handle) {
		pendingTextures.add(handle);
	}
	
	public static void queueBuffer(final int handle) {
		pendingBuffers.add(handle);
	}
}
