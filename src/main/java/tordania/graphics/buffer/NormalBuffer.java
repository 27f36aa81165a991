/*
 * Holds per-vertex floats on the host and moves them into an OpenGL ES 2.0 array buffer. The
 * expected order is to construct with an array, which sets count, then allocate a native-order
 * FloatBuffer of count floats, fill it with copyData or writeData, and upload. upload creates the
 * GL buffer and stamps it with the context reset count. delete and finalize act on the handle only
 * while that stamp still equals ContextManager's current count.
 */
package tordania.graphics.buffer;

import android.opengl.GLES20;
import android.util.Log;

import errorlog.ErrorFile;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;

import com.garranor.BitmapManager;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class NormalBuffer {
	private int handle=-1;
	private int contextId=-1;
	private int target=GLES20.GL_ARRAY_BUFFER;
	private int usage=GLES20.GL_STATIC_DRAW;
	/**
	 * Bytes per float; allocate and upload multiply count by it, so 300 floats give 1200 bytes.
	 */
	private int elementSize=4;
	public float[] data;
	public FloatBuffer buffer;
	public int count;
	
	public NormalBuffer() {
		
	}
	
	public NormalBuffer(float[] data) {
		this();
		this.data=data;
		count=this.data.length;
	}
	
	public void allocate() {
		// count is zero after the no-argument constructor, so that path must set data and count
		// some other way before allocating.
		if (count==0) {
			throw new RuntimeException("Cannot allocate zero-sized buffer."); 
		}
		buffer=BitmapManager.allocateBuffer(count*elementSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	public void setPosition(int position) {
		buffer.position(position);
	}
	
	public void writeData(float[] data) {
		buffer.put(data);
	}
	
	public void upload() {
		if (this.buffer==null) 
			throw new RuntimeException("NormalBuffer is null");
		int[] handles=new int[1];
		GLES20.glGenBuffers(1, handles,0);
		this.handle=handles[0];
		// Only logs; upload goes on with the handle it got.
		if (handle<0) {
			ErrorFile.logger.error("Error creating normal buffer object. Handle is "+handle);
		}
		
		// Rewinds so glBufferData reads from the first float even after writes left the position
		// at the end.
		buffer.position(0);
		GLES20.glBindBuffer(target, handle);
		GLES20.glBufferData(target, count*elementSize, buffer, usage);	
		// Records which GL context generation owns the handle, for the checks in delete and
		// finalize.
		contextId=ContextManager.getResetCount();
		GLES20.glBindBuffer(target, 0);
	}
	
	public void bind() {
		GLES20.glBindBuffer(target, handle);
	}
	
	public void copyData() {
		buffer.put(data);
	}
	
	public void releaseData() {
		this.data=null;
	}
	
	public void delete() {
		if (handle!=0) {
			// The decrement afterwards makes the stamp stale, so a second delete or a later
			// finalize skips this handle.
			if (this.contextId==ContextManager.getResetCount()) {
				int[] handleList={handle};
				GLES20.glDeleteBuffers(1, handleList, 0);
				this.contextId--;
			}
		}
	}

	@Override
	public void finalize() {
		try {
			super.finalize(); 
			if (this.handle!=0) {
				if (this.contextId==ContextManager.getResetCount()) {
					// Queues the handle through GlBufferUtil rather than calling glDeleteBuffers,
					// since the finalizer thread has no GL context.
					GlBufferUtil.queueBuffer(this.handle);
				}
			}
		}
		catch (Throwable t) {
			Log.e("Buffer", "finalize(): "+t.getMessage());
		}
	}
}
